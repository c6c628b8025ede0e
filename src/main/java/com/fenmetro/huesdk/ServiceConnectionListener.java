/*
 * Callback interface with one method for connecting and one for disconnecting.
 */
package com.fenmetro.huesdk;

public interface ServiceConnectionListener {
	void onConnectedToService();
	void onDisconnectedFromService();
}
