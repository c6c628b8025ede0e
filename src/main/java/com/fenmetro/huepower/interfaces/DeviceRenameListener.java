package com.fenmetro.huepower.interfaces;

import com.fenmetro.huesdk.data.light.LightData;

/**
 * Used to rename a device or display an alert toast
 *
 */

public interface DeviceRenameListener {

	/**
	 * Rename a light
	 * @param position position of the light
	 * @param deviceData deviceData to rename
	 */

	void onItemRename(int position, LightData deviceData);

	/**
	 * Display an alert toast for unreachable devices
	 * @param deviceData device to display alert toast for
	 */

	void onItemAlert(LightData deviceData);

}
