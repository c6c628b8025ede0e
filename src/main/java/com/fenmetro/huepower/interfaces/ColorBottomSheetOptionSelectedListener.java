package com.fenmetro.huepower.interfaces;

/**
 * The listener for the actions in a bottom sheet
 *
 */

public interface ColorBottomSheetOptionSelectedListener {

	/**
	 * Edit color at position
	 *
	 * @param position position of the color
	 */

	void onEdit(int position);

	/**
	 * Rearrange colors
	 *
	 */

	void onRearrange();

	/**
	 * Delete color at position
	 *
	 * @param position position of the color
	 */

	void onDelete(int position);

}
