/*
 * Tests the add button of the schedules tab from tap to bridge. MainActivity is launched against
 * the connected bridge, tab 3 is selected, and the floating button opens a time picker that is set
 * to 7:00 and confirmed. The test then reads the single schedule, follows its command body to the
 * scene it recalls, and checks that scene and the row shown at position 0.
 */
package com.fenmetro.huepower.fragments.toplevel;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.fenmetro.huepower.AppTestBase;
import com.fenmetro.huepower.R;
import com.fenmetro.huepower.activities.MainActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import standin.bridge.AppStart;

public class SchedulesFragmentTest extends AppTestBase {

    @Test
    public void theAddButtonCreatesAWeekdayWakeUpForAllLightsAtThePickedTime() throws Exception {
        connectBridge();
        Activity screen = AppStart.launch(new Intent(application, MainActivity.class)).get();
        ((AHBottomNavigation) screen.findViewById(R.id.bottom_navigation)).setCurrentItem(3);
        // Item 3 of the bottom navigation is the schedules tab, whose floating button opens the
        // time picker.
        screen.findViewById(R.id.floating_action_button).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime sets the picker directly, and the positive button then hands 7:00 to the app.
        picker.updateTime(7, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.scheduleList);
        waitUntil("the wake-up is on the bridge and shows", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Both the bridge and the list must have caught up, because the bridge can be
                // ready before the row is bound.
                return bridgeState("schedules").getAsJsonObject().size() == 1 && list.findViewHolderForAdapterPosition(0) != null;
            }
        });
        JsonObject schedules = bridgeState("schedules").getAsJsonObject();
        // Exactly one schedule exists at this point, so the first entry is the new one whatever id
        // the bridge gave it.
        JsonObject schedule = schedules.entrySet().iterator().next().getValue().getAsJsonObject();
        // The local time is 07:00:00 with the W124 recurrence, which the row then labels Weekdays.
        assertEquals("W124/T07:00:00", schedule.get("localtime").getAsString());
        // The schedule's command body names the scene it recalls.
        JsonObject scene = bridgeState("scenes/" + schedule.getAsJsonObject("command").getAsJsonObject("body")
                .get("scene").getAsString()).getAsJsonObject();
        // All three lights must be in the scene, and each must be set on.
        assertEquals("[\"1\",\"2\",\"3\"]", scene.get("lights").toString());
        for (String light : new String[]{"1", "2", "3"}) {
            assertEquals(true, scene.getAsJsonObject("lightstates").getAsJsonObject(light).get("on").getAsBoolean());
        }
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // The row shows the hour without a leading zero.
        assertEquals("7:00", ((TextView) row.findViewById(R.id.wakeupTime)).getText().toString());
        assertEquals("Weekdays", ((TextView) row.findViewById(R.id.wakeUpShortDays)).getText().toString());
    }
}
