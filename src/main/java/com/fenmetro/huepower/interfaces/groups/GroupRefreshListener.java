package com.fenmetro.huepower.interfaces.groups;

/**
 * Used to manage the current group state (Moving groups, rearranging them in the list)
 *
 */
public interface GroupRefreshListener {

	/**
	 * Are/aren't the groups in drag mode
	 * @param dragMode drag mode selected (true if in drag mode else false)
	 */

	void isDragMode(boolean dragMode);

	/**
	 * Are/aren't the groups changing brightness
	 * @param locked locked/unlocked state
	 */
	
	void onTracking(boolean locked);

}
