/*
 * Tests the sleep timer page of the main screen against a connected bridge. Without fade, starting
 * the timer puts one schedule on the bridge five minutes ahead and starts the timer service; that
 * schedule recalls a scene that turns the lit lights off. The trash button then removes the
 * schedule. With fade, the lights are sent off at once over five minutes with no schedule, and the
 * trash button turns them back on and deletes the scene. showSleepPage connects the bridge and
 * opens the page that both tests start from.
 */
package com.fenmetro.huepower.fragments.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.fenmetro.huepower.AppTestBase;
import com.fenmetro.huepower.R;
import com.fenmetro.huepower.activities.MainActivity;
import com.fenmetro.huepower.services.SleepTimerService;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.concurrent.Callable;

import standin.bridge.AppStart;

public class SleepFragmentTest extends AppTestBase {

    @Test
    public void startingTurnsTheLitLightsOffInFiveMinutesAndCancellingRemovesTheSchedule() throws Exception {
        Activity screen = showSleepPage();
        screen.findViewById(R.id.sleep_play).performClick();
        waitUntil("the sleep timer is on the bridge", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Polls the bridge, since the click itself gives no sign of when the schedule is
                // stored.
                return bridgeState("schedules").getAsJsonObject().size() == 1;
            }
        });
        JsonObject schedule = bridgeState("schedules").getAsJsonObject().getAsJsonObject("1");
        // A five-minute countdown pattern, written as PT hh:mm:ss.
        assertEquals("PT00:05:00", schedule.get("localtime").getAsString());
        // The scene id is read from the schedule's command body, so this is the scene the timer
        // recalls.
        JsonObject scene = bridgeState("scenes/" + schedule.getAsJsonObject("command").getAsJsonObject("body")
                .get("scene").getAsString()).getAsJsonObject();
        // Living room and Desk are on; Hallway is unreachable.
        assertEquals("[\"1\",\"2\"]", scene.get("lights").toString());
        assertEquals(false, scene.getAsJsonObject("lightstates").getAsJsonObject("1").get("on").getAsBoolean());
        assertEquals(false, scene.getAsJsonObject("lightstates").getAsJsonObject("2").get("on").getAsBoolean());
        waitUntil("the timer's service starts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(application).peekNextStartedService() != null;
            }
        });
        Intent service = shadowOf(application).getNextStartedService();
        assertEquals(SleepTimerService.class.getName(), service.getComponent().getClassName());

        screen.findViewById(R.id.sleep_trash).performClick();
        waitUntil("the sleep timer's schedule is gone", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return bridgeState("schedules").getAsJsonObject().size() == 0;
            }
        });
    }

    @Test
    public void withFadeTheLightsFadeOutAtOnceAndCancellingBringsThemBack() throws Exception {
        Activity screen = showSleepPage();
        screen.findViewById(R.id.sleep_fade_container).performClick();
        screen.findViewById(R.id.sleep_play).performClick();
        waitUntil("the lights are fading out", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Both on flags reading false is taken as the sign that the fade has begun.
                return !light("1").get("on").getAsBoolean() && !light("2").get("on").getAsBoolean();
            }
        });
        // Fading needs no schedule, because the scene is applied straight away.
        assertEquals(0, bridgeState("schedules").getAsJsonObject().size());
        String scene = bridgeState("scenes").getAsJsonObject().keySet().iterator().next();
        // Transition time is in tenths of a second: 300 s times 10 is 3000, a five-minute fade.
        assertEquals(300 * 10, bridgeState("scenes/" + scene).getAsJsonObject().getAsJsonObject("lightstates")
                .getAsJsonObject("1").get("transitiontime").getAsInt());

        screen.findViewById(R.id.sleep_trash).performClick();
        waitUntil("the lights are back and the scene is gone", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return light("1").get("on").getAsBoolean() && light("2").get("on").getAsBoolean()
                        && bridgeState("scenes").getAsJsonObject().size() == 0;
            }
        });
        // Cancelled within seconds of 5 minutes, so close to the brightness they had (200).
        assertTrue(light("1").get("bri").getAsInt() >= 190);
    }

    private Activity showSleepPage() throws Exception {
        connectBridge();
        Activity screen = AppStart.launch(new Intent(application, MainActivity.class)).get();
        ((AHBottomNavigation) screen.findViewById(R.id.bottom_navigation)).setCurrentItem(3);
        ((ViewPager) screen.findViewById(R.id.schedule_pager)).setCurrentItem(1);
        return screen;
    }

    private JsonObject light(String id) throws Exception {
        // Returns only the light's state object, which holds on and bri.
        return bridgeState("lights/" + id).getAsJsonObject().getAsJsonObject("state");
    }
}
