package com.fenmetro.huepower.interfaces;

import com.fenmetro.huesdk.utils.colors.ColorType;

/**
 * Used to filter colors whilst adding color preferences
 *
 */
public interface ColorFilter {

	/**
	 * Check if the color should be included in the list or not
	 *
	 * @param colorType type of the color
	 * @return true if included else false
	 */
	boolean isColorIncluded(ColorType colorType);

	/**
	 * A filter which only returns true for color temperatures
	 */
	ColorFilter temperatureColorFilter = new ColorFilter() {
		@Override
		public boolean isColorIncluded(ColorType colorType) {
			// Excludes every color type that isn't a temperature, so any list built with this
			// filter offers only color temperatures.
			return colorType.isColorTemperature();
		}
	};

}
