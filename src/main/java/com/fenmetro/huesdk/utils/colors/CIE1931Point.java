package com.fenmetro.huesdk.utils.colors;

/**
 * A point in the CIE 1931 color space.
 */
public class CIE1931Point {

    /**
     * The D65 white point in the CIE 1931 color space.
     */
    public static final CIE1931Point D65White = new CIE1931Point(0.312713, 0.329016);

    /**
     * Philips white in the CIE 1931 color space.
     */
    public static final CIE1931Point PhilipsWhite = new CIE1931Point(0.322727, 0.329020);

    public final double x;
    public final double y;
    public final double z;

    public CIE1931Point(double x, double y) {
        this.x = x;
        this.y = y;
        // z always makes x + y + z = 1. For example, (0.3, 0.3) gives z = 0.4.
        this.z = 1.0 - x - y;
    }

    public float[] toXyArray() {
        // Values are narrowed to float, which loses precision.
        return new float[]{(float) x, (float) y};
    }

    @Override
    public String toString() {
        return "CIE1931Point{" +
                "x=" + x +
                ", y=" + y +
                '}';
    }
}
