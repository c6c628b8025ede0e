package com.fenmetro.huepower.fragments.schedule;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.fenmetro.huepower.AppTestBase;
import com.fenmetro.huepower.R;
import com.fenmetro.huepower.activities.MainActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import standin.bridge.AppStart;

public class WakeUpFragmentTest extends AppTestBase {

    @Test
    public void createsAWeekdayWakeUpOnTheBridge() throws Exception {
        com.fenmetro.huesdk.utils.Logger.setLoggingEnabled(true);
        org.robolectric.shadows.ShadowLog.stream = System.out;
        connectBridge();
        ActivityController<? extends Activity> controller = AppStart.launch(new Intent(application, MainActivity.class));
        Activity screen = controller.get();
        ((AHBottomNavigation) screen.findViewById(R.id.bottom_navigation)).setCurrentItem(3);
        AppStart.step();
        screen.findViewById(R.id.floating_action_button).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the schedule reaches the bridge", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return bridgeState("schedules").getAsJsonObject().size() == 1;
            }
        });
        System.out.println(bridgeState("schedules"));
        System.out.println(bridgeState("scenes"));
    }
}
