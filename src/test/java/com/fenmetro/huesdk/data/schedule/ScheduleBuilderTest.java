/*
 * Checks how one-off schedules built with ScheduleBuilder land on the bridge. One is set two hours
 * ahead with a 30-minute fade, and one is set an hour back with no duration. Once both are on the
 * bridge, the test maps each schedule's localtime to light 2's state in the scene that the
 * schedule's command recalls. It expects the faded schedule to start 30 minutes early and the past
 * one to fall on the next day.
 */
package com.fenmetro.huesdk.data.schedule;

import static org.junit.Assert.assertEquals;

import com.fenmetro.huepower.AppTestBase;
import com.fenmetro.huesdk.HueSDK;
import com.fenmetro.huesdk.data.light.LightData;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class ScheduleBuilderTest extends AppTestBase {

    @Test
    public void aOneOffStartsItsFadeBeforeItsTimeOnTheNextDayThatTimeComes() throws Exception {
        HueSDK sdk = connectBridge();
        List<LightData> lights = sdk.getCacheManager().getAvailableLights().toBlocking().first();
        Calendar inTwoHours = Calendar.getInstance();
        inTwoHours.add(Calendar.HOUR_OF_DAY, 2);
        Calendar anHourAgo = Calendar.getInstance();
        anHourAgo.add(Calendar.HOUR_OF_DAY, -1);

        ScheduleBuilder.start().setTime(inTwoHours.get(Calendar.HOUR_OF_DAY), inTwoHours.get(Calendar.MINUTE))
                .setDurationInMinutes(30).createForLights(lights);
        ScheduleBuilder.start().setTime(anHourAgo.get(Calendar.HOUR_OF_DAY), anHourAgo.get(Calendar.MINUTE))
                .createForLights(lights);
        waitUntil("both are on the bridge", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return bridgeState("schedules").getAsJsonObject().size() == 2;
            }
        });

        // A fade starts its duration ahead of the given time, and a time already passed today
        // belongs to tomorrow. For example, at 10:20 the builder gets 12:20 and 09:20, and the
        // expected localtimes are today at 11:50 and tomorrow at 09:20.
        inTwoHours.add(Calendar.MINUTE, -30);
        anHourAgo.add(Calendar.DAY_OF_YEAR, 1);
        // The scene's state of light 2 (Desk) for each schedule, by the schedule's time.
        Map<String, JsonObject> deskByTime = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : bridgeState("schedules").getAsJsonObject().entrySet()) {
            JsonObject schedule = entry.getValue().getAsJsonObject();
            deskByTime.put(schedule.get("localtime").getAsString(), bridgeState("scenes/" + schedule.getAsJsonObject("command")
                    .getAsJsonObject("body").get("scene").getAsString()).getAsJsonObject().getAsJsonObject("lightstates").getAsJsonObject("2"));
        }
        // Both keys use the bridge's absolute form: the date, a T, then hours and minutes with the
        // seconds fixed at 00.
        JsonObject fading = deskByTime.get(String.format("%1$tFT%1$tH:%1$tM:00", inTwoHours));
        JsonObject tomorrow = deskByTime.get(String.format("%1$tFT%1$tH:%1$tM:00", anHourAgo));
        // The failure message lists every localtime found, so a miss in either key shows what the
        // bridge actually holds.
        assertEquals(deskByTime.keySet().toString(), true, fading != null && tomorrow != null);
        // The scene stores the fade as transitiontime in tenths of a second, at 600 per minute: 30
        // × 600 = 18000.
        assertEquals(30 * 600, fading.get("transitiontime").getAsInt());
        assertEquals(false, tomorrow.has("transitiontime"));
        assertEquals(true, tomorrow.get("on").getAsBoolean());
    }
}
