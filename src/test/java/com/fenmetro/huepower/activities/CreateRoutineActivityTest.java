package com.fenmetro.huepower.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.fenmetro.huepower.AppTestBase;
import com.fenmetro.huesdk.HueSDK;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import standin.bridge.AppStart;

public class CreateRoutineActivityTest extends AppTestBase {

    @Test
    public void closingTheScreenStopsItFollowingTheCache() throws Exception {
        connectBridge();
        int listeners = HueSDK.getMemCache().getCacheUpdateListeners().size();
        ActivityController<? extends Activity> routine = AppStart.launch(new Intent(application, CreateRoutineActivity.class));
        AppStart.step();
        routine.pause().stop().destroy();
        assertEquals(listeners, HueSDK.getMemCache().getCacheUpdateListeners().size());
    }
}
