/*
 * Checks where the splash screen goes. With a bridge connected it starts the main screen. With
 * wifi reported as disconnected it shows a snackbar and starts nothing until wifi is back and the
 * snackbar's action is tapped. waitForStartedActivity polls the application's queue of started
 * activities and returns the class of the first one.
 */
package com.fenmetro.huepower.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.fenmetro.huepower.AppTestBase;
import com.fenmetro.huepower.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.bridge.AppStart;

public class SplashActivityTest extends AppTestBase {

    private String waitForStartedActivity() throws Exception {
        waitUntil("the splash screen moves on", () -> shadowOf(application).peekNextStartedActivity() != null);
        // Takes the intent off the queue, so a later call waits for the next start.
        return shadowOf(application).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void withARegisteredBridgeTheSplashOpensTheMainScreen() throws Exception {
        connectBridge();
        AppStart.launch(new Intent(application, SplashActivity.class));
        assertEquals(MainActivity.class.getName(), waitForStartedActivity());
    }

    @Test
    public void withoutWifiTheSplashWaitsForARetry() throws Exception {
        connectBridge();
        ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Registers a disconnected wifi network with the shadowed connectivity service before
        // launch, so the splash sees wifi off on its first check.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        Activity splash = AppStart.launch(new Intent(application, SplashActivity.class)).get();
        // After one step the snackbar shows the wifi-off text; the second step gives any pending
        // start a chance to run, so the null check below shows that the splash is really waiting.
        AppStart.step();
        assertEquals(application.getString(R.string.wifi_off), ((TextView) splash.findViewById(R.id.snackbar_text)).getText().toString());
        AppStart.step();
        assertNull(shadowOf(application).peekNextStartedActivity());

        // Wifi is restored before the snackbar's action is tapped, so the retry finds a connection
        // and moves on.
        AppStart.connectWifi(application);
        splash.findViewById(R.id.snackbar_action).performClick();
        assertEquals(MainActivity.class.getName(), waitForStartedActivity());
    }
}
