package com.fenmetro.huesdk.utils.colors;

import android.graphics.Color;

/**
 * All white lamps are described (internally) in terms of a temperature dimension.
 * This temperature is defined in Kelvin, the colour of the light produced by an
 * object heated to a given temperature. This class implements conversions from
 * Kelvin units to useful units for both the API (mirek) and User Interfaces (RGB)
 */
public class KelvinToRgbConverter {

    /**
     * Use the static methods of this class.
     */
    private KelvinToRgbConverter() {}

    /**
     * Create int RGB color from Kelvin color values.
     */
	public static int kelvinToRGB(int input) {
        // Color.rgb always returns an opaque color.
        return Color.rgb(
                calculateRedFromKelvin(input),
                calculateGreenFromKelvin(input),
                calculateBlueFromKelvin(input)
        );
	}

    /**
     * Convenience function to convert to API unit (mirek).
     */
    public static int kelvinToMirek(int input) {
        // Input 0 throws ArithmeticException. The result truncates, so 6500 gives 153, not 153.8.
        return 1000000 / input;
    }

    /**
     * Red calculation
     */
    private static int calculateRedFromKelvin(int kelvin) {
        // Work in hundreds of kelvin
        kelvin /= 100;

        int result = 0;
        // Integer division makes 6699 K give 66, so everything below 6700 K has full red. For 6700
        // K the formula gives about 254.
        if (kelvin <= 66) {
            result = 255;
        } else {
            result = (int) Math.round(normalizeTo(0.0, 255.0,
                    Math.pow(kelvin - 60.0, -0.1332047592) * 329.698727446));
        }
        return result;
    }

    /**
     * Green calculation
     */
    private static int calculateGreenFromKelvin(int kelvin) {
        // Work in hundreds of kelvin
        kelvin /= 100;

        int result = 0;
        if (kelvin <= 66) {
            // For 4000 K (40) this gives about 206. Input below 100 K makes log(0) negative
            // infinity, which is clamped to 0.
            result = (int) Math.round(normalizeTo(0.0, 255.0,
                    Math.log(kelvin) * 99.4708025861 - 161.1195681661));
        } else {
            result = (int) Math.round(normalizeTo(0.0, 255.0d,
                    Math.pow(kelvin - 60.0, -0.0755148492) * 288.1221695283));
        }
        return result;
    }
	
	/**
     * Blue calculation
     */
	private static int calculateBlueFromKelvin(int kelvin) {
        // Work in hundreds of kelvin
        kelvin /= 100;

		int result = 0;
		// For 4000 K (40) the formula gives about 166. Up to 1999 K the result is 0.
		if (kelvin >= 66) {
            result = 255;
        } else {
            if (kelvin <= 19) {
                result = 0;
            } else {
                result = (int) Math.round(normalizeTo(0.0, 255.0,
                        Math.log(kelvin - 10.0) * 138.5177312231 - 305.0447927307));
            }
        }
		return result;
	}

    /**
     * Calculation cap - implements point of saturation
     */
    private static double normalizeTo(double min, double max, double value) {
        // Clamps value into [min, max]. NaN passes through and rounds to 0.
        return Math.min(max, Math.max(value, min));
    }
}
