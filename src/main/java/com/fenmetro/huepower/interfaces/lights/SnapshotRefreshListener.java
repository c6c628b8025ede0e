package com.fenmetro.huepower.interfaces.lights;

/**
 * Used to refresh a list of snapshots (Moving snapshots, rearranging their placement in the list)
 *
 */

public interface SnapshotRefreshListener {

	/**
	 * Determines the drag mode state of the list of snapshots
	 *
	 * @param dragMode selected corresponding drag mode state
	 */
	void isDragMode(boolean dragMode);

	/**
	 * Are/aren't the snapshots changing brightness
	 *
	 * @param tracking tracking state of the list
	 */
	
	void onTracking(boolean tracking);

}
