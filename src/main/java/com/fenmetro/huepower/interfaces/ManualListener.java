package com.fenmetro.huepower.interfaces;

/**
 * The actions that can be performed in a manual adapter
 *
 */

public interface ManualListener {

	/**
	 * Delete the manual at position
	 * @param position position of the manual
	 */

	void onItemDelete(int position);

}
