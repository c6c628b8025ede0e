package com.fenmetro.huepower.interfaces.widget;

/**
 * The actions that can be performed on a widget item
 *
 */
public interface WidgetItemListener {

	/**
	 * User selected all lights in the list (turn all lights on or off)
	 */
	void onAllLightsSelected();

	/**
	 * User selected a single light in the list (toggle a single light on or off)
	 */
	void onLightSelected();

	/**
	 * User selected a group in the list (toggle a group on or off)
	 */
	void onGroupSelected();

	/**
	 * User selected a snapshot in the list (toggle a snapshot on or off)
	 */
	void onSnapshotSelected();

	/**
	 * User selected a brightness up button in the list (increase light, group or snapshot brightness)
	 */
	void onBrightnessUpSelected();

	/**
	 * User selected a brightness down button in the list (decrease light, group or snapshot brightness)
	 */
	void onBrightnessDownSelected();

}
