/*
 * Holds a color choice as a type string and an int value, with equality and hashing over both.
 */
package com.fenmetro.huesdk.utils.colors;

/**
 * A color choice: type "RGB" with a color int as value, or type "CT" with a temperature in kelvin.
 */
public class ColorType {

    private static final String TYPE_COLOR_TEMPERATURE = "CT";

    private String type;
    private int value;

    public ColorType(String type, int value) {
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public int getValue() {
        return value;
    }

    /**
     * Changing the value changes equals and hashCode, so an instance already held in a hash-based
     * collection must not be changed.
     */
    public void setValue(int value) {
        this.value = value;
    }

    public boolean isColorTemperature() {
        return TYPE_COLOR_TEMPERATURE.equals(type);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ColorType that = (ColorType) o;
        // Both fields count, so "CT" 4000 and "RGB" 4000 are different colors.
        return value == that.value && (type != null ? type.equals(that.type) : that.type == null);
    }

    @Override
    public int hashCode() {
        // A null type hashes as 0, so the hash is then just the value.
        return 31 * (type != null ? type.hashCode() : 0) + value;
    }
}
