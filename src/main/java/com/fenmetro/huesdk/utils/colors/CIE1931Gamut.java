package com.fenmetro.huesdk.utils.colors;

import java.util.Arrays;
import java.util.List;

/**
 * Represents gamut in a triangle with three points in the CIE 1931 color
 * space. This class contains methods to check if colors are within the gamut
 * and to convert a point outside the gamut to a point inside the gamut.
 */
public class CIE1931Gamut {

    public static final CIE1931Gamut PhilipsWideGamut = new CIE1931Gamut(
            new CIE1931Point(0.700607, 0.299301),
            new CIE1931Point(0.172416, 0.746797),
            new CIE1931Point(0.135503, 0.039879));

    private static final List<String> whiteModels = Arrays.asList(
            "LWB004", "LWB006", "LWB007", "LWB010", "LWB014");

    private static final List<String> colorTemperatureModels = Arrays.asList(
            "LLM010", "LLM011", "LLM012", "LTW001", "LTW004", "LTW013", "LTW014");

    private static final List<String> gamutA = Arrays.asList(
            "LLC001", "LLC005", "LLC006", "LLC007", "LLC010", "LLC011", "LLC012", "LLC013", "LST001");

    private static final List<String> gamutB = Arrays.asList(
            "LCT001", "LCT007", "LCT002", "LCT003", "LLM001");

    private static final List<String> gamutC = Arrays.asList(
            "LLC020", "LST002", "LCT011", "LCT010", "LCT014");

    /**
     * Returns true if the model with modelId is only white, specifically not color at all
     */
    public static boolean isWhiteModel(String modelId) {
        return whiteModels.contains(modelId);
    }

    /**
     * Returns true if the model with modelId is a color temperature model
     */
    public static boolean isColorTemperatureModel(String modelId) {
        return colorTemperatureModels.contains(modelId);
    }

    /**
     * Returns a new CIE1931Gamut object with the appropriate gamut for the lamp
     * model with the supplied modelId. This method will return a gamut
     * representing the entire color range if the model id cannot be found.
     */
    public static CIE1931Gamut forModel(String modelId) {
        // Matching is case-insensitive because the id is upper-cased against upper-case lists, so
        // a null modelId throws NullPointerException here. isWhiteModel and
        // isColorTemperatureModel match case-sensitively.
        if (gamutA.contains(modelId.toUpperCase())) {
            // Every call builds a new gamut object, so callers may keep the result without sharing
            // it.
            return new CIE1931Gamut(
                    new CIE1931Point(0.704, 0.296),
                    new CIE1931Point(0.2151, 0.7106),
                    new CIE1931Point(0.138, 0.08));
        }
        if (gamutB.contains(modelId.toUpperCase())) {
            return new CIE1931Gamut(
                    new CIE1931Point(0.675, 0.322),
                    new CIE1931Point(0.409, 0.518),
                    new CIE1931Point(0.167, 0.04));
        }
        if (gamutC.contains(modelId.toUpperCase())) {
            return new CIE1931Gamut(
                    new CIE1931Point(0.692, 0.308),
                    new CIE1931Point(0.17, 0.7),
                    new CIE1931Point(0.153, 0.048));
        }
        // unknown model: full color range
        return new CIE1931Gamut(
                new CIE1931Point(1.0, 0.0),
                new CIE1931Point(0.0, 1.0),
                new CIE1931Point(0.0, 0.0));
    }

    /**
     * contains() needs red to the right, green on top and blue at the bottom left. Corners in
     * another arrangement make the edge tests wrong.
     */
    public final CIE1931Point red;
    public final CIE1931Point green;
    public final CIE1931Point blue;

    /**
     * Creates a new gamut with the corners supplied to the constructor
     */
    public CIE1931Gamut(CIE1931Point red, CIE1931Point green, CIE1931Point blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    /**
     * Find the closest point on a line. This point will be within the provided
     * lines or at the end of the line.
     */
    private static CIE1931Point getClosestPointOnLine(CIE1931Point pointA, CIE1931Point pointB, CIE1931Point pointP) {
        CIE1931Point pointAP = new CIE1931Point(pointP.x - pointA.x, pointP.y - pointA.y);
        CIE1931Point pointAB = new CIE1931Point(pointB.x - pointA.x, pointB.y - pointA.y);
        double ab2 = pointAB.x * pointAB.x + pointAB.y * pointAB.y;
        double apAb = pointAP.x * pointAB.x + pointAP.y * pointAB.y;
        // t is the projection of AP onto AB as a fraction of AB. For example, A=(0,0), B=(1,0),
        // P=(2,1) gives t=2, which is clamped to 1, so the result is B. If A equals B, ab2 is 0
        // and t is NaN; neither clamp fires and the result is NaN.
        double t = apAb / ab2;
        // Clamping keeps the result on the segment instead of the infinite line.
        if (t < 0.0) {
            t = 0.0;
        } else if (t > 1.0) {
            t = 1.0;
        }
        return new CIE1931Point(pointA.x + pointAB.x * t, pointA.y + pointAB.y * t);
    }

    /**
     * Find the distance between two points in the CIE1931 color space.
     */
    private static double getDistanceBetweenTwoPoints(CIE1931Point one, CIE1931Point two) {
        double dx = one.x - two.x;
        double dy = one.y - two.y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Check if point C is below line AB.
     */
    private static boolean isBelow(CIE1931Point pointA, CIE1931Point pointB, CIE1931Point pointC) {
        // Cross-multiplied rather than divided by the slope, so a vertical edge (the full-range
        // gamut's blue to green one) works too; A lies left of or straight under B. "<=" counts
        // points on the line as below, so edge points are contained.
        return (pointB.x - pointA.x) * (pointC.y - pointA.y) <= (pointB.y - pointA.y) * (pointC.x - pointA.x);
    }

    /**
     * Check if point C is above line AB.
     */
    private static boolean isAbove(CIE1931Point pointA, CIE1931Point pointB, CIE1931Point pointC) {
        double slopeAB = (pointA.y - pointB.y) / (pointA.x - pointB.x);
        double interceptAB = pointA.y - (slopeAB * pointA.x);
        double yOnLineAbX = (pointC.x * slopeAB) + interceptAB;
        return pointC.y >= yOnLineAbX;
    }

    /**
     * True if the supplied point is contained within this gamut, false otherwise.
     */
    public boolean contains(CIE1931Point point) {
        // The point must be under both upper edges and over the bottom edge. Points on an edge are
        // inside.
        return isBelow(this.blue, this.green, point)
                && isBelow(this.green, this.red, point)
                && isAbove(this.red, this.blue, point);
    }

    /**
     * Finds the closest point contained in this gamut to the provided point. If
     * the point is already contained, it returns the supplied point. The closest
     * point is calculated by taking a point on each line and returning the closest of these three.
     */
    public CIE1931Point nearestContainedPoint(CIE1931Point point) {
        // A contained point is returned as the same instance, not a copy.
        if (contains(point)) {
            return point;
        }

        CIE1931Point pointOnLineRG = getClosestPointOnLine(this.red, this.green, point);
        CIE1931Point pointOnLineRB = getClosestPointOnLine(this.red, this.blue, point);
        CIE1931Point pointOnLineGB = getClosestPointOnLine(this.green, this.blue, point);

        double distanceToRG = getDistanceBetweenTwoPoints(point, pointOnLineRG);
        double distanceToRB = getDistanceBetweenTwoPoints(point, pointOnLineRB);
        double distanceToGB = getDistanceBetweenTwoPoints(point, pointOnLineGB);

        double lowest = distanceToRG;
        CIE1931Point closestPoint = pointOnLineRG;

        // Strict "<" keeps the earlier edge on ties, in the order RG, RB, GB.
        if (distanceToRB < lowest) {
            lowest = distanceToRB;
            closestPoint = pointOnLineRB;
        }

        if (distanceToGB < lowest) {
            closestPoint = pointOnLineGB;
        }

        return closestPoint;
    }
}
