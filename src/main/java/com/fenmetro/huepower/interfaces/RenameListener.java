package com.fenmetro.huepower.interfaces;

/**
 * The action for a dialog box to perform. Used to allow for renaming
 *
 */

public interface RenameListener {

	/**
	 * On rename function is called when the user selects ok in the rename dialog
	 * @param newName the new name that was given
	 */

	void onRename(String newName);

}
