package com.fenmetro.huepower.interfaces;

import com.fenmetro.huesdk.data.bridge.BridgeData;

/**
 * The actions that can be performed on a bridge
 *
 */
public interface BridgeActionListener {

	/**
	 * Connect to a bridge
	 *
	 * @param bridgeData bridge to connect to
	 */

	void onItemClick(BridgeData bridgeData);

	/**
	 * Display a snackbar or toast informing the user that the bridge is already connected.
	 *
	 */

	void onItemAlreadyConnected();

}
