package com.fenmetro.huepower.interfaces;

/**
 * The settings that can be changed in the settings fragment
 *
 */

public interface SettingsActionListener {

	/**
	 * When a setting is changed
	 * @param key key that changed (what setting actually changed)
	 * @param value current value of the setting
	 * @param reload if the setting should reload
	 */

	void onItemClick(String key, int value, boolean reload);

}
