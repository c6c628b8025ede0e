package com.fenmetro.huepower.interfaces.lights;

/**
 * Used to refresh a group of lights (Moving lights, rearranging them in the list)
 *
 */
public interface LightRefreshListener {

	/**
	 * Determines the drag mode state of the list of lights
	 *
	 * @param dragMode selected corresponding drag mode state
	 */
	void isDragMode(boolean dragMode);

	/**
	 * Are/aren't the lights changing brightness
	 *
	 * @param locked tracking state of the list
	 */
	
	void onTracking(boolean locked);

}
