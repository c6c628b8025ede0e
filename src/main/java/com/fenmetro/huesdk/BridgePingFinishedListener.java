/*
 * Callback receiving the bridges found active, set through HueSDK.setBridgePingFinishedListener.
 */
package com.fenmetro.huesdk;

import com.fenmetro.huesdk.data.bridge.BridgeData;

import java.util.List;

public interface BridgePingFinishedListener {
	void onFinish(List<BridgeData> activeBridges);
}
