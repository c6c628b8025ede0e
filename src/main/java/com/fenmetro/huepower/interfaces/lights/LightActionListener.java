package com.fenmetro.huepower.interfaces.lights;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.fenmetro.huepower.adapters.LightsAdapter;
import com.fenmetro.huepower.fragments.toplevel.LightsFragment;
import com.fenmetro.huesdk.data.group.BaseGroup;
import com.fenmetro.huesdk.data.light.LightData;

/**
 * The actions that can be performed on a light
 *
 */

public interface LightActionListener {

	/**
	 * Start a light drag (used to reorder lights in the list of lights)
	 *
	 * @param viewHolder view holder to drag the light on top of
	 * @param fragment lights fragment that called this method
	 */

	void onStartDrag(RecyclerView.ViewHolder viewHolder, LightsFragment fragment);

	/**
	 * Turn off all active lights
	 *
	 * @param lightData light data to turn off all lights for
	 */

	void onTurnOff(LightData lightData);

	/**
	 * Toggle a lights state
	 *
	 * @param lightData light data to toggle
	 */

	void onToggleLight(LightData lightData);

	/**
	 * Open light details dialog for a specified lightData object
	 *
	 * @param lightData light data to display details for
	 * @param view view to display the dialog on top of
	 */

	void onItemClick(LightData lightData, View view);

	/**
	 * Open light options bottom sheet
	 *
	 * @param adapter adapter which call the method
	 * @param lightData light data to display options for
	 * @param position position that is being long clicked
	 */

	void onItemLongClick(LightsAdapter adapter, LightData lightData, int position);

	/**
	 * Display unreachable lights dialog
	 */

	void onUnreachableClick();

	/**
	 * Change a single light's brightness
	 *
	 * @param itemId id of the item (ID is used to avoid multiple data objects for one light id)
	 * @param fraction percentage that the light will be set to
	 * @param execute whether or not the light should start executing brightness change (short interval updates)
	 * @param applyToSdk whether or not to apply the changes to the sdk (medium interval updates)
	 */

	void onLightBrightnessChange(String itemId, float fraction, boolean execute, boolean applyToSdk);

	/**
	 * Create a one time use group for all active lights allowing the app to change all active lights at once
	 */

	void onActiveLightsDetailClick();

	/**
	 * Change all active lights brightness to the specified percentage
	 *
	 * @param fraction percentage to set active lights to
	 */

	void changeActiveLightsBrightness(float fraction);

	/**
	 * Add/Remove a light from a specific group
	 * @param lightData light data to add/remove
	 * @param selected true if adding to group else false (removing)
	 */

	void addLightToGroup(LightData lightData, boolean selected);

	/**
	 * Are/aren't the lights changing brightness
	 *
	 * @param tracking tracking state
	 */
	
	void onTracking(boolean tracking);

	/**
	 * Toggle the all lights group
	 *
	 * @param group group to toggle
	 * @param selected selection state
	 */
	
	void onToggleAllLightsGroup(BaseGroup group, boolean selected);

}
