/*
 * Each test creates one weekday wake-up on the bridge with showWakeUp, opens the schedules tab and
 * drives the first row. It then reads the bridge back through schedule(), scene() and
 * waitForSchedule. schedule() returns a schedule only while exactly one exists, so waits built on
 * it also ride out the moment when the app swaps a wake-up for a new schedule and scene. The
 * screen and list fields are set by showWakeUp and read by row() and text(), so every test calls
 * showWakeUp first. Times are checked as the bridge's localtime pattern, where the start is the
 * 07:00 end minus the fade.
 */
package com.fenmetro.huepower.fragments.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.fenmetro.huepower.AppTestBase;
import com.fenmetro.huepower.R;
import com.fenmetro.huepower.activities.LightSelectorActivity;
import com.fenmetro.huepower.activities.MainActivity;
import com.fenmetro.huesdk.data.light.LightData;
import com.fenmetro.huesdk.data.schedule.ScheduleBuilder;
import com.fenmetro.huesdk.data.schedule.ScheduleData;
import com.fenmetro.huesdk.utils.TimePattern;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import standin.bridge.AppStart;

/** The wake-up page's jobs on a weekday wake-up ending at 07:00, driven through its row. */
public class WakeUpFragmentTest extends AppTestBase {

    private Activity screen;
    private RecyclerView list;

    @Test
    public void disablingAndEnablingSetsTheBridgeSchedulesStatus() throws Exception {
        showWakeUp(0);
        row().findViewById(R.id.wakeupEnabled).performClick();
        // Each click toggles the switch. The waits run in order, so the second click acts on a
        // schedule already seen as disabled.
        waitForSchedule("status", "disabled");
        row().findViewById(R.id.wakeupEnabled).performClick();
        waitForSchedule("status", "enabled");
    }

    @Test
    public void tappingADayAddsItAndUntickingRepeatMakesAOneOffOnTheNextSevenOClock() throws Exception {
        showWakeUp(0);
        // wakeUpDay1 is Sunday in the test's locale (en-US), bit 1 of the day pattern.
        row().findViewById(R.id.wakeUpDay1).performClick();
        // Weekdays are 124 (64 + 32 + 16 + 8 + 4). Adding Sunday's 1 gives 125, with the time
        // unchanged.
        waitForSchedule("localtime", "W125/T07:00:00");
        waitUntil("the row shows the added day", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The holder can be briefly absent while the list rebinds, so it is checked for
                // null before its text is read.
                return list.findViewHolderForAdapterPosition(0) != null
                        && text(R.id.wakeUpShortDays).equals("Sun, Mon, Tue, Wed, Thu, Fri");
            }
        });

        row().findViewById(R.id.wakeUpRepeat).performClick();
        // The one-off runs at the next 07:00: today if the local hour is before 7, otherwise
        // tomorrow. For example, at 08:15 the date moves one day ahead.
        Calendar next = Calendar.getInstance();
        if (next.get(Calendar.HOUR_OF_DAY) >= 7) {
            next.add(Calendar.DAY_OF_YEAR, 1);
        }
        // %tF writes the calendar's date as year-month-day, which gives the dated pattern with no
        // W prefix.
        waitForSchedule("localtime", String.format("%tFT07:00:00", next));
        assertFalse(((CheckBox) row().findViewById(R.id.wakeUpRepeat)).isChecked());
    }

    @Test
    public void pickingANewTimeMovesTheFadeStartSoTheFadeEndsThen() throws Exception {
        showWakeUp(10);
        // With a 10-minute fade, the row and the picker both show the 07:00 end rather than the
        // 06:50 start.
        assertEquals("7:00", text(R.id.wakeupTime));
        row().findViewById(R.id.wakeupTime).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        ShadowTimePickerDialog shown = shadowOf(picker);
        assertEquals(7, shown.getHourOfDay());
        assertEquals(0, shown.getMinute());

        picker.updateTime(6, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Picking 06:00 as the end keeps the 10-minute fade, so the stored start is 05:50.
        waitForSchedule("localtime", "W124/T05:50:00");
    }

    @Test
    public void choosingALongerFadeStartsEarlierAndFadesTheScene() throws Exception {
        showWakeUp(10);
        row().findViewById(R.id.wakeUpGradual).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 4, 4); // Off, 5, 10, 15, 30 minutes
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // 30 minutes before the 07:00 end is 06:30, and the transition below is 30 × 600 = 18000
        // tenths of a second.
        waitForSchedule("localtime", "W124/T06:30:00");
        assertEquals(30 * 600, scene().getAsJsonObject("lightstates").getAsJsonObject("1").get("transitiontime").getAsInt());
        waitUntil("the row shows the new fade", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(R.id.wakeUpGradual).startsWith("30");
            }
        });
        // The end time shown stays 7:00; only the start has moved.
        assertEquals("7:00", text(R.id.wakeupTime));
    }

    @Test
    public void pressingOkWithoutChoosingKeepsTheFade() throws Exception {
        showWakeUp(15);
        // The old scene id is kept because pressing OK with no choice still replaces the wake-up,
        // and a new scene id shows that the swap has finished.
        final String oldScene = sceneId(schedule());
        row().findViewById(R.id.wakeUpGradual).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitUntil("the wake-up is replaced", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                JsonObject schedule = schedule();
                return schedule != null && !sceneId(schedule).equals(oldScene);
            }
        });
        // The 15-minute fade is kept: 07:00 minus 15 minutes is 06:45, and the transition is 15 ×
        // 600 = 9000.
        assertEquals("W124/T06:45:00", schedule().get("localtime").getAsString());
        assertEquals(15 * 600, scene().getAsJsonObject("lightstates").getAsJsonObject("1").get("transitiontime").getAsInt());
    }

    @Test
    public void choosingOtherLightsPutsOnlyThoseInTheWakeUpsScene() throws Exception {
        showWakeUp(0);
        final String oldScene = sceneId(schedule());
        row().findViewById(R.id.wakeUpLights).performClick();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(LightSelectorActivity.class.getName(), request.intent.getComponent().getClassName());
        // Expects three preselected ids, one for each light the wake-up was created for.
        assertEquals(3, request.intent.getStringArrayListExtra(LightSelectorActivity.DEFAULT_SELECTED_LIGHTS).size());

        ArrayList<String> desk = new ArrayList<>();
        // Collects from the cache the unique id of the light named Desk, the form of id the
        // selector's result carries.
        for (LightData light : application.getSdk().getCacheManager().getAvailableLights().toBlocking().first()) {
            if (light.getName().equals("Desk")) {
                desk.add(light.getUniqueId());
            }
        }
        // The selector's result is delivered by hand, because Robolectric only records the started
        // activity.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(LightSelectorActivity.SELECTED_LIGHTS, desk));
        // The app replaces the wake-up: its old schedule and scene go, a new pair comes.
        waitUntil("the wake-up is replaced", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                JsonObject schedule = schedule();
                return schedule != null && !sceneId(schedule).equals(oldScene);
            }
        });
        // Only light 2, Desk, is in the new scene, and the weekday 07:00 pattern is kept.
        assertEquals("[\"2\"]", scene().get("lights").toString());
        assertEquals("W124/T07:00:00", schedule().get("localtime").getAsString());
    }

    @Test
    public void deletingRemovesTheScheduleAndItsSceneFromTheBridge() throws Exception {
        showWakeUp(0);
        // Opens the row's toolbar first; the delete control is clicked from there.
        row().findViewById(R.id.wakeUpToolbar).performClick();
        row().findViewById(R.id.wakeUpDelete).performClick();
        waitUntil("the schedule and scene are gone", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // All three must hold: the schedule, the scene it recalled and the row are all
                // gone.
                return bridgeState("schedules").getAsJsonObject().size() == 0
                        && bridgeState("scenes").getAsJsonObject().size() == 0
                        && list.getAdapter().getItemCount() == 0;
            }
        });
    }

    /** Creates a weekday wake-up for all lights ending at 07:00 and shows it on the schedules tab. */
    private void showWakeUp(int fadeMinutes) throws Exception {
        connectBridge();
        // Builds the wake-up through the SDK rather than the screen, for every currently available
        // light, ending at 07:00 with the given fade.
        ScheduleBuilder.start().setTime(7, 0).setDurationInMinutes(fadeMinutes)
                .setDayPattern(new TimePattern.DayPattern().addWeekdays())
                .createForLights(application.getSdk().getCacheManager().getAvailableLights().toBlocking().first());
        waitUntil("the wake-up is on the bridge and cached with its id there", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                List<ScheduleData> cached = application.getSdk().getCacheManager().getSchedules().toBlocking().first();
                // Also waits for the cached copy to carry its bridge id (greater than 0), so the
                // row the screen shows is tied to the bridge schedule the tests edit.
                return schedule() != null && cached.size() == 1
                        && cached.get(0).getBridgeConnections().get(0).getIdOnBridge() > 0;
            }
        });
        screen = AppStart.launch(new Intent(application, MainActivity.class)).get();
        ((AHBottomNavigation) screen.findViewById(R.id.bottom_navigation)).setCurrentItem(3);
        list = (RecyclerView) screen.findViewById(R.id.scheduleList);
        waitUntil("the wake-up's row shows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.findViewHolderForAdapterPosition(0) != null;
            }
        });
    }

    /**
     * Throws NullPointerException if row 0 has no holder, so the tests call it only after waiting
     * for one.
     */
    private View row() {
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    private String text(int id) {
        return ((TextView) row().findViewById(id)).getText().toString();
    }

    private JsonObject schedule() throws Exception {
        JsonObject schedules = bridgeState("schedules").getAsJsonObject();
        // Returns null for zero schedules and also for two or more, as during a replace, so
        // callers treat null as not yet settled.
        return schedules.size() == 1 ? schedules.entrySet().iterator().next().getValue().getAsJsonObject() : null;
    }

    private static String sceneId(JsonObject schedule) {
        return schedule.getAsJsonObject("command").getAsJsonObject("body").get("scene").getAsString();
    }

    private JsonObject scene() throws Exception {
        // Relies on schedule() not being null, so it is read only after a wait has seen a single
        // schedule.
        return bridgeState("scenes/" + sceneId(schedule())).getAsJsonObject();
    }

    private void waitForSchedule(final String key, final String value) throws Exception {
        waitUntil("the bridge's " + key + " is " + value, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                JsonObject schedule = schedule();
                // Compares as strings, so localtime must match exactly, for example
                // W124/T05:50:00.
                return schedule != null && schedule.get(key).getAsString().equals(value);
            }
        });
    }
}
