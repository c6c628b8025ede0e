/*
 * Callbacks reporting progress of HueSDK.registerOnBridge on a bridge.
 */
package com.fenmetro.huesdk;

public interface OnRegisterOnBridgeListener {
	void onRegistered(String userName);

	/**
	 * Sent only on the first unsuccessful attempt while retries continue.
	 */
	void onAuthenticationRequired();

	void onError();
}
