package com.fenmetro.huepower.interfaces;

import android.view.View;

import com.fenmetro.huesdk.data.light.LightData;

/**
 * The actions that can be performed in an adapter list
 *
 */

public interface LightSelectorActionListener {

	/**
	 * Select/Deselect a light
	 * @param selected select or deselect a light
	 * @param lightData the lightData to select/deselect
	 * @param position position of the light
	 */

	void onLightChecked(boolean selected, LightData lightData, int position);

	/**
	 * Turn on/off a light
	 * @param lightData light to turn on/off
	 */

	void onToggleLight(LightData lightData);

	/**
	 * Change a lights brightness
	 * @param itemId item to change brightness of
	 * @param fraction brightness to set
	 * @param execute if the commands should be executed
	 * @param applyToSdk apply the changes to the lights
	 */

	void onLightBrightnessChange(String itemId, float fraction, boolean execute, boolean applyToSdk);

	/**
	 * Open the light details dialog
	 * @param lightData light to open details for
	 * @param view view to display dialog on top of
	 */

	void onLightDetail(LightData lightData, View view);

	/**
	 * Display an alert dialog for an unreachable light
	 * @param lightData light to display alert dialog for
	 */

	void onShowUnreachableLightDialog(LightData lightData);

}
