package com.fenmetro.huepower.interfaces;

/**
 * Whether or not the wifi has been turned on or off
 *
 */

public interface WifiChangedListener {

	/**
	 * Listener method for wifi turning off or on
	 * @see com.fenmetro.huepower.receivers.WifiReceiver
	 * @param connected true if connected else false
	 */

	void onWifiChanged(boolean connected);

}
