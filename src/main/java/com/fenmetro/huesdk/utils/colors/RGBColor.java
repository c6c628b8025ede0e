/*
 * Holds a color as three doubles and converts it to and from Android color ints and six-digit
 * lowercase hex, scaling by 255 each way.
 */
package com.fenmetro.huesdk.utils.colors;

import android.graphics.Color;

/**
 * Encapsulates a RGB color where each component value is in the range [0, 1].
 */
public class RGBColor {

    public final double red;
    public final double green;
    public final double b;

    public RGBColor(double red, double green, double b) {
        this.red = red;
        this.green = green;
        this.b = b;
    }

    public RGBColor(int r, int g, int b) {
        // Dividing by 255.0 maps each 0..255 channel onto [0, 1], e.g. 128 becomes about 0.502.
        this(r / 255.0, g / 255.0, b / 255.0);
    }

    public RGBColor(int color) {
        // An int of -1 has every channel at 255, so it gives white (1, 1, 1).
        this(Color.red(color), Color.green(color), Color.blue(color));
    }

    public String toHex() {
        int r = (int) Math.round(red * 255.0);
        int g = (int) Math.round(green * 255.0);
        int bl = (int) Math.round(this.b * 255.0);
        return String.format("%02x%02x%02x", r, g, bl);
    }

    public int toColor() {
        // Rounding rather than truncating brings a value back to its channel, e.g. 0.502 × 255 =
        // 128.01 gives 128.
        int r = (int) Math.round(red * 255.0);
        int g = (int) Math.round(green * 255.0);
        int bl = (int) Math.round(this.b * 255.0);
         return Color.rgb(r, g, bl);
    }
}
