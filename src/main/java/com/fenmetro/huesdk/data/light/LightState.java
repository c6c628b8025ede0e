/*
 * Mirrors a light's JSON state object with nullable fields, so a key absent from the JSON stays
 * null instead of taking a default. Gson maps the short JSON keys to fields through
 * SerializedName. copy, equals, hashCode and toString all cover the same ten fields, with xy
 * compared, hashed and printed by content.
 */
package com.fenmetro.huesdk.data.light;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class LightState {

    /**
     * Wrapper types let null mean "not present"; LightData turns null into its defaults when
     * reading.
     */
    @SerializedName("on")
    public Boolean isTurnedOn = null;
    @SerializedName("bri")
    public Short brightness = null;
    @SerializedName("hue")
    public Integer hue = null;
    @SerializedName("sat")
    public Short saturation = null;
    @SerializedName("effect")
    public String effect = null;
    @SerializedName("xy")
    public float[] xy = null;
    @SerializedName("ct")
    public Integer ct = null;
    @SerializedName("alert")
    public String alert = null;
    @SerializedName("colormode")
    public String colorMode = null;
    @SerializedName("reachable")
    public Boolean reachable = null;

    /**
     * Shallow: the xy array is shared with the copy, so editing an element shows in both, while
     * assigning a new array to one does not.
     */
    public LightState copy() {
        final LightState state = new LightState();
        state.isTurnedOn = this.isTurnedOn;
        state.brightness = this.brightness;
        state.hue = this.hue;
        state.saturation = this.saturation;
        state.effect = this.effect;
        state.xy = this.xy;
        state.ct = this.ct;
        state.alert = this.alert;
        state.colorMode = this.colorMode;
        state.reachable = this.reachable;

        return state;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the xy values rather than the array's identity.
        return "LightState{" +
                "isTurnedOn=" + isTurnedOn +
                ", brightness=" + brightness +
                ", hue=" + hue +
                ", saturation=" + saturation +
                ", effect='" + effect + '\'' +
                ", xy=" + Arrays.toString(xy) +
                ", ct=" + ct +
                ", alert='" + alert + '\'' +
                ", colorMode='" + colorMode + '\'' +
                ", reachable=" + reachable +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LightState that = (LightState) o;

        if (isTurnedOn != null ? !isTurnedOn.equals(that.isTurnedOn) : that.isTurnedOn != null)
            return false;
        if (brightness != null ? !brightness.equals(that.brightness) : that.brightness != null)
            return false;
        if (hue != null ? !hue.equals(that.hue) : that.hue != null) return false;
        if (saturation != null ? !saturation.equals(that.saturation) : that.saturation != null)
            return false;
        if (effect != null ? !effect.equals(that.effect) : that.effect != null) return false;
        // Compares xy by content; two null arrays count as equal.
        if (!Arrays.equals(xy, that.xy)) return false;
        if (ct != null ? !ct.equals(that.ct) : that.ct != null) return false;
        if (alert != null ? !alert.equals(that.alert) : that.alert != null) return false;
        if (colorMode != null ? !colorMode.equals(that.colorMode) : that.colorMode != null)
            return false;
        return !(reachable != null ? !reachable.equals(that.reachable) : that.reachable != null);

    }

    @Override
    public int hashCode() {
        int result = isTurnedOn != null ? isTurnedOn.hashCode() : 0;
        result = 31 * result + (brightness != null ? brightness.hashCode() : 0);
        result = 31 * result + (hue != null ? hue.hashCode() : 0);
        result = 31 * result + (saturation != null ? saturation.hashCode() : 0);
        result = 31 * result + (effect != null ? effect.hashCode() : 0);
        // Content hash of xy, 0 when it is null, consistent with the Arrays.equals check in
        // equals.
        result = 31 * result + Arrays.hashCode(xy);
        result = 31 * result + (ct != null ? ct.hashCode() : 0);
        result = 31 * result + (alert != null ? alert.hashCode() : 0);
        result = 31 * result + (colorMode != null ? colorMode.hashCode() : 0);
        result = 31 * result + (reachable != null ? reachable.hashCode() : 0);
        return result;
    }
}
