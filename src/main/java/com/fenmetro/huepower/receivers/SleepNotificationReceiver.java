/*
 * Reacts to a broadcast carrying the open-app action by launching the splash activity, but only
 * when the application reports it is not already in the foreground; broadcasts with any other
 * action are ignored.
 */
package com.fenmetro.huepower.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenmetro.huepower.HUEApplication;
import com.fenmetro.huepower.activities.SplashActivity;

/**
 * Handle resumption of app when selecting the sleep timer countdown notification
 *
 */
public class SleepNotificationReceiver extends BroadcastReceiver {

	/**
	 * The sleep timer service builds its notification intent from this same literal string, so the
	 * two must stay identical.
	 */
	public static final String ACTION_OPEN_APP = "com.fenmetro.huepower.SleepNotificationReceiver.ACTION_OPEN_APP";

	public SleepNotificationReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_OPEN_APP.equals(intent.getAction())) {
			handleOpenAppAction(context);
		}
	}

	private void handleOpenAppAction(Context context) {
		// Open splash activity to trigger intent handling
		if (!HUEApplication.isInForeground()) {
			Intent openAppIntent = new Intent(context, SplashActivity.class);
			// Needed because the receiver's context is not an activity.
			openAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(openAppIntent);
		}
	}

}
