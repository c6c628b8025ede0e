/*
 * Carries a group's requested light state under the keys Gson reads and writes: on, bri, hue, sat,
 * effect, xy, ct, alert and colormode. copyFromGroup and applyToGroup move all nine values between
 * a BaseGroup and this object. The boxed fields let a value be absent. The numeric getters, getXy
 * and getTurnedOn return 0, {0, 0} or false in place of null, while effect, alert and colorMode
 * can return null.
 */
package com.fenmetro.huesdk.data.group;

import com.google.gson.annotations.SerializedName;

public class GroupAction {

    @SerializedName("on")
    private Boolean isTurnedOn;
    @SerializedName("bri")
    private Short brightness;
    @SerializedName("hue")
    private Integer hue;
    @SerializedName("sat")
    private Short saturation;
    @SerializedName("effect")
    private String effect;
    @SerializedName("xy")
    private float[] xy;
    @SerializedName("ct")
    private Integer ct;
    @SerializedName("alert")
    private String alert;
    @SerializedName("colormode")
    private String colorMode;

    /**
     * Calls every group getter, so for an AllLightsGroupData with no lights it throws from
     * getBrightness.
     */
    public static GroupAction copyFromGroup(BaseGroup groupData) {
        final GroupAction groupAction = new GroupAction();
        groupAction.isTurnedOn = groupData.isTurnedOn();
        groupAction.brightness = groupData.getBrightness();
        groupAction.hue = groupData.getHue();
        groupAction.saturation = groupData.getSaturation();
        groupAction.effect = groupData.getEffect();
        groupAction.xy = groupData.getXy();
        groupAction.ct = groupData.getColorTemperature();
        groupAction.alert = groupData.getAlert();
        groupAction.colorMode = groupData.getColorMode();
        return groupAction;
    }

    /**
     * The BaseGroup setters take primitives, so isTurnedOn, brightness, hue, saturation and ct
     * must all be non-null here, or unboxing throws a NullPointerException.
     */
    public void applyToGroup(BaseGroup groupData) {
        groupData.setTurnedOn(isTurnedOn);
        groupData.setBrightness(brightness);
        groupData.setHue(hue);
        groupData.setSaturation(saturation);
        groupData.setEffect(effect);
        groupData.setXy(xy);
        groupData.setColorTemperature(ct);
        groupData.setAlert(alert);
        groupData.setColorMode(colorMode);
    }

    /**
     * Null counts as false.
     */
    public Boolean getTurnedOn() {
        return isTurnedOn != null && isTurnedOn;
    }

    public void setTurnedOn(Boolean turnedOn) {
        isTurnedOn = turnedOn;
    }

    /**
     * An unset value reads as 0, so callers cannot tell it apart from an explicit 0.
     */
    public Short getBrightness() {
        if (brightness == null) return (short) 0;
        else return brightness;
    }

    public void setBrightness(Short brightness) {
        this.brightness = brightness;
    }

    public Integer getHue() {
        if (hue == null) return (int) 0;
        else return hue;
    }

    public void setHue(Integer hue) {
        this.hue = hue;
    }

    public Short getSaturation() {
        if (saturation == null) return (short) 0;
        else return saturation;
    }

    public void setSaturation(Short saturation) {
        this.saturation = saturation;
    }

    public String getEffect() {
        return effect;
    }

    public void setEffect(String effect) {
        this.effect = effect;
    }

    /**
     * Returns a new {0, 0} on each call when unset; otherwise it returns the stored array itself.
     */
    public float[] getXy() {
        if (xy == null) return new float[]{0, 0};
        else return xy;
    }

    public void setXy(float[] xy) {
        this.xy = xy;
    }

    public Integer getCt() {
        if (ct == null) return (int) 0;
        else return ct;
    }

    public void setCt(Integer ct) {
        this.ct = ct;
    }

    public String getAlert() {
        return alert;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    public String getColorMode() {
        return colorMode;
    }

    public void setColorMode(String colorMode) {
        this.colorMode = colorMode;
    }
}
