/*
 * Called by HueSDK.startSleepTimer once the new timer is saved to preferences.
 */
package com.fenmetro.huesdk;

import com.fenmetro.huesdk.data.schedule.SleepTimer;

public interface SleepTimerStartedListener {
	void onSleepTimerStarted(SleepTimer sleepTimer);
}
