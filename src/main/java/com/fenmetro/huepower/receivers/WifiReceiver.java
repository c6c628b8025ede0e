/*
 * Turns each connectivity broadcast into one callback telling the listener, given at construction,
 * whether the wifi network is currently connected.
 */
package com.fenmetro.huepower.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenmetro.huepower.interfaces.WifiChangedListener;

/**
 * Broadcast receiver to determine whether or not the app is in wifi's range
 *
 */
public class WifiReceiver extends BroadcastReceiver {

	private WifiChangedListener wifiChangedListener;

	public WifiReceiver(WifiChangedListener wifiChangedListener) {
		this.wifiChangedListener = wifiChangedListener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// The listener is called on every broadcast received, even when the wifi state has not
		// changed since the previous call.
		wifiChangedListener.onWifiChanged(mWifi.isConnected());
	}
}
