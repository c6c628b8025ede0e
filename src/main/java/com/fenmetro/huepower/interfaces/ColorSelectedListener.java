package com.fenmetro.huepower.interfaces;

import com.fenmetro.huesdk.utils.colors.ColorType;

/**
 * Used to select a color
 *
 */

public interface ColorSelectedListener {

	/**
	 * Select a color
	 *
	 * @param colorHex hexadecimal value of the color
	 * @param colorType color type of color
	 */
	void onSelectColor(String colorHex, ColorType colorType);

}
