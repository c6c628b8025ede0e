/*
 * Checks the app's first launch with no bridge connected. The launcher intent for the package is
 * started, and the test polls until some activity has been queued to start. It then requires that
 * activity to be the bridge search screen.
 */
package com.fenmetro.huepower;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fenmetro.huepower.activities.search.BridgeSearchActivity;

import org.junit.Test;

import java.util.concurrent.Callable;

import standin.bridge.AppStart;

public class StartTest extends AppTestBase {

    @Test
    public void launcherOpensTheBridgeSearchWhenNoBridgeIsRegistered() throws Exception {
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        AppStart.launch(launch);
        waitUntil("the splash screen moves on", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Peek leaves the queued intent in place, so the assertion below can still take it
                // with getNextStartedActivity.
                return shadowOf(application).peekNextStartedActivity() != null;
            }
        });
        assertEquals(BridgeSearchActivity.class.getName(),
                shadowOf(application).getNextStartedActivity().getComponent().getClassName());
    }
}
