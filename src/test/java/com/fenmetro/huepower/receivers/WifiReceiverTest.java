/*
 * Checks that the Wi-Fi warning snackbar appears on the search chooser screen when Wi-Fi is
 * reported disconnected, and disappears once Wi-Fi is back. Connectivity is faked through
 * Robolectric's shadow ConnectivityManager, and each change is announced by a broadcast. After
 * each broadcast the test polls the screen until the snackbar text appears or vanishes.
 */
package com.fenmetro.huepower.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.fenmetro.huepower.AppTestBase;
import com.fenmetro.huepower.R;
import com.fenmetro.huepower.activities.search.SearchChooserActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.bridge.AppStart;

public class WifiReceiverTest extends AppTestBase {

    /**
     * Returns null when the screen has no snackbar text view, and the second wait relies on that
     * null to detect that the snackbar is gone.
     */
    private static String snackbarText(Activity screen) {
        TextView text = (TextView) screen.findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void losingWifiShowsTheSnackbarUntilItIsBack() throws Exception {
        Activity screen = AppStart.launch(new Intent(application, SearchChooserActivity.class)).get();
        ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network info is Wi-Fi, subtype 0, marked as available, with both its detailed and
        // its plain state set to DISCONNECTED.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil("the Wi-Fi snackbar shows", () -> snackbarText(screen) != null);
        assertEquals(application.getString(R.string.wifi_check), snackbarText(screen));

        // The recovery is announced with the Wi-Fi state broadcast rather than the connectivity
        // one, so the receiver has to react to that action too.
        AppStart.connectWifi(application);
        application.sendBroadcast(new Intent("android.net.wifi.WIFI_STATE_CHANGED"));
        waitUntil("the Wi-Fi snackbar goes", () -> snackbarText(screen) == null);
    }
}
