package com.fenmetro.huesdk.utils.colors;

import android.graphics.Color;

import com.fenmetro.huesdk.data.group.GroupAction;
import com.fenmetro.huesdk.data.light.LightState;

/**
 * Converts colors from different color spaces to different color spaces.<br><br>
 *
 * Use {@link ColorConverter#colorFromState} to create color integers from
 * {@link LightState} objects.
 */
public class ColorConverter {

    /**
     * Use the static methods of this class.
     */
    private ColorConverter() {}

    /**
     * Converts a color int to a {@link CIE1931Point}.
     */
    public static CIE1931Point colorToXy(int color, String modelId) {
        // Alpha in the color int is dropped; only red, green and blue are read.
        return rgbToXy(new RGBColor(color), modelId);
    }

    /**
     * Result is a color int containing the rgb color of the provided colorState.
     */
    public static int colorFromState(LightState state, String modelId) {
        return rgbFromState(state, modelId).toColor();
    }

    /**
     * Result is a color int containing the rgb color of the provided action.
     */
    public static int colorFromGroupAction(GroupAction action) {
        return rgbFromGroupAction(action).toColor();
    }

    /**
     * Result is a color int containing the rgb color of the provided xy point.
     */
    public static int xyToColor(CIE1931Point point, String modelId) {
        return xyToRgb(point, modelId).toColor();
    }

    /**
     * Converts a {@link CIE1931Point} to a rgb color space. If a modelId is provided
     * this method will check if the point is contained in the Gamut for the model,
     * and otherwise use the nearest point contained in the gamut for this model.
     * The point is then limited to the Philips wide gamut before conversion.
     */
    private static RGBColor xyToRgb(CIE1931Point point, String modelId) {
        final CIE1931Point processedPoint;

        if (modelId != null) {
            // A null modelId skips the model gamut, so only the wide-gamut clamp applies.
            processedPoint = CIE1931Gamut.forModel(modelId).nearestContainedPoint(point);
        } else {
            processedPoint = point;
        }

        // After this clamp, y is at least 0.039879, the lowest corner of the wide gamut, so the
        // divisions below are finite.
        final CIE1931Point toBeUsed = CIE1931Gamut.PhilipsWideGamut.nearestContainedPoint(processedPoint);

        // XYZ with Y normalized to 1
        final double x = 1 / toBeUsed.y * toBeUsed.x;
        final double z = 1 / toBeUsed.y * toBeUsed.z;

        double red = x * +1.656492 - 0.354851 - z * 0.255038;
        double green = x * -0.707196 + 1.655397 + z * 0.036152;
        double blue = x * +0.051713 - 0.121364 + z * 1.011530;

        double maxComponent = Math.max(Math.max(red, green), blue);
        // Dividing by the largest channel keeps channel ratios while bringing them to at most 1.
        // Negative channels are left for bound() in gamma().
        if (maxComponent > 1.0) {
            red /= maxComponent;
            green /= maxComponent;
            blue /= maxComponent;
        }

        red = gamma(red);
        green = gamma(green);
        blue = gamma(blue);

        return new RGBColor(red, green, blue);
    }

    /**
     * Check which RGB color the LightState has
     */
    private static RGBColor rgbFromState(LightState state, String modelId) {
        if (state == null) {
            throw new IllegalArgumentException("state cannot be null");
        }

        // Checked before color mode, so white models always yield white. -1 is the int 0xFFFFFFFF.
        if (modelId != null && CIE1931Gamut.isWhiteModel(modelId)) {
            return new RGBColor(-1);
        }

        // if in colorTemperature mode and color temperature is known
        if ("ct".equals(state.colorMode) && state.ct.intValue() > 0) {
            return new RGBColor(KelvinToRgbConverter.kelvinToRGB(1000000 / state.ct.intValue()));
        }

        // A non-empty xy must hold at least two values.
        if (state.xy != null && state.xy.length != 0) {
            return xyToRgb(new CIE1931Point(state.xy[0], state.xy[1]), modelId);
        }

        return rgbFromHSVState(state);
    }

    /**
     * Convert HSV to RGB
     */
    private static RGBColor rgbFromHSVState(LightState state) {
        // return white by default
        if (state.hue == null || state.saturation == null || state.saturation.shortValue() == 0 || state.brightness == null) {
            return new RGBColor(-1);
        }

        // Hue 0..65535 maps to 0..359 degrees, so 32768 gives about 179.5. Saturation and
        // brightness 0..254 map to 0..1.
        final float hue = state.hue.intValue() / (float) 65535 * (float) 359;
        final float saturation = state.saturation.shortValue() / (float) 254;
        final float value = state.brightness.shortValue() / (float) 254;

        // Alpha 0 is harmless because RGBColor reads only the color channels.
        return new RGBColor(Color.HSVToColor(0, new float[] { hue, saturation, value }));
    }

    /**
     * Convert the xy color of a GroupAction to an RGB color.
     */
    private static RGBColor rgbFromGroupAction(GroupAction action) {
        if (action == null) {
            throw new IllegalArgumentException("action cannot be null");
        }
        // getXy() must return at least two values. No model gamut applies, only the wide-gamut
        // clamp.
        return xyToRgb(new CIE1931Point(action.getXy()[0], action.getXy()[1]), null);
    }

    /**
     * Converts an RGB color to a {@link CIE1931Point}. The specific model
     * may be supplied to check if the point of the color is contained in the
     * {@link CIE1931Gamut} for that model, and otherwise return the nearest
     * point contained in the gamut for this model.
     */
    private static CIE1931Point rgbToXy(RGBColor wrapper, String modelId) {
        final double red = inverseGamma(wrapper.red);
        final double green = inverseGamma(wrapper.green);
        final double blue = inverseGamma(wrapper.b);

        // The coefficients are float literals widened to double, so they differ slightly from the
        // written decimals.
        final double xRaw = 0.664511f * red + 0.154324f * green + 0.162028f * blue;
        final double yRaw = 0.283881f * red + 0.668433f * green + 0.047685f * blue;
        final double zRaw = 0.000088f * red + 0.072310f * green + 0.986039f * blue;

        // Black sums to 0 and stays at (0, 0) unless a model gamut moves it.
        CIE1931Point result = new CIE1931Point(0.0, 0.0);
        double mSum = xRaw + yRaw + zRaw;

        if (mSum > 0.0) {
            result = new CIE1931Point(xRaw / mSum, yRaw / mSum);
        }

        if (modelId != null) {
            return CIE1931Gamut.forModel(modelId).nearestContainedPoint(result);
        }

        return result;
    }

    // sRGB gamma expansion
    private static double inverseGamma(double color) {
        // Input 0.5 gives about 0.214. Values at or below 0.04045 use the linear segment.
        double normal = (color > 0.04045) ? Math.pow((color + 0.055) / 1.055, 2.4) : (color / 12.92);
        return bound(normal);
    }

    private static double gamma(double color) {
        // 0.41666... is 1/2.4, the inverse of the exponent in inverseGamma, so 0.214 maps back to
        // about 0.5.
        double gamma = (color <= 0.0031308) ? (12.92 * color) : (1.055 * Math.pow(color, 0.4166666666666667) - 0.055);
        return bound(gamma);
    }

    private static double bound(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }
}
