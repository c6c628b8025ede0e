package com.fenmetro.huepower.interfaces;

/**
 * The actions that can be performed in a bottom sheet
 *
 */

public interface BottomSheetActionListener {

	/**
	 * Open the rename dialog
	 *
	 */

	void onRename();

	/**
	 * Delete the element
	 *
	 */
	
	void onDelete();

	/**
	 * Perform a rearrange of the elements of a list
	 *
	 */

	void onRearrange();

}
