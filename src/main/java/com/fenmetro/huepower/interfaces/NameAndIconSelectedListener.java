package com.fenmetro.huepower.interfaces;

/**
 * The listener for the name and icons dialog
 *
 */

public interface NameAndIconSelectedListener {

	/**
	 * Set the name and icon has been selected
	 *
	 */

	void onSuccess();

}
