/*
 * Copies one light's colour, brightness and on state out of a LightData and writes it back later,
 * either onto the same light or onto a new LightData for a given bridge and id. Null fields, such
 * as those left when the data came from a scene config, are replaced by zero or off defaults when
 * copied back.
 */
package com.fenmetro.huesdk.data.snapshot;

import com.fenmetro.huesdk.data.light.LightData;

/**
 * Contains the state of one individual light.
 */
public class SnapshotLightData {

    private String uniqueId;

    //fields from the bridge api
    private String colorMode;
    private Integer hue;
    private Short brightness;
    private Short saturation;
    private float[] xy;
    private Integer colorTemperature;
    private Boolean isTurnedOn;

    // All fields are set up using the given LightData
    public static SnapshotLightData fromLightData(LightData data) {
        // Takes every field, including the light's current colour mode, so copyToLight restores
        // the mode as captured.
        SnapshotLightData sceneData = new SnapshotLightData();
        sceneData.uniqueId = data.getUniqueId();
        sceneData.colorMode = data.getColorMode();
        sceneData.hue = data.getHue();
        sceneData.brightness = data.getBrightness();
        sceneData.saturation = data.getSaturation();
        sceneData.xy = data.getXy();
        sceneData.colorTemperature = data.getCt();
        sceneData.isTurnedOn = data.isTurnedOn();
        return sceneData;
    }

    public void copyToLight(LightData light) {
        // Ids are compared case-insensitively; a null stored id throws NullPointerException here.
        if (!uniqueId.equalsIgnoreCase(light.getUniqueId())) {
            throw new IllegalArgumentException("Cannot copy data to different light.");
        }
        light.setXy(xy);
        // Missing numeric values become 0 and a missing on state becomes off, so the light never
        // receives null.
        light.setHue((hue == null) ? 0 : hue);
        light.setBrightness((brightness == null) ? (short) 0 : brightness);
        light.setSaturation((saturation == null) ? (short) 0 : saturation);
        light.setCt((colorTemperature == null) ? 0 : colorTemperature);
        light.setTurnedOn(isTurnedOn != null ? isTurnedOn : false);
        // With no stored mode, the mode is inferred in the order xy, then ct, then hs when neither
        // is set.
        if (colorMode == null) {
            if (xy != null) {
                light.setColorMode("xy");
            } else if (colorTemperature != null) {
                light.setColorMode("ct");
            } else {
                light.setColorMode("hs");
            }
        } else {
            light.setColorMode(colorMode);
        }
    }

    public LightData toNewLight(String bridgeSerialNumber, int id) {
        LightData data = new LightData();
        // The unique id is set before copyToLight so that its id check passes.
        data.setUniqueId(getUniqueId());
        data.setBridgeSerialNumber(bridgeSerialNumber);
        data.setId(id);
        copyToLight(data);
        return data;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getColorMode() {
        return colorMode;
    }

    public void setColorMode(String colorMode) {
        this.colorMode = colorMode;
    }

    public Integer getHue() {
        return hue;
    }

    public void setHue(Integer hue) {
        this.hue = hue;
    }

    public Short getBrightness() {
        return brightness;
    }

    public void setBrightness(Short briChange) {
        this.brightness = briChange;
    }

    public Short getSaturation() {
        return saturation;
    }

    public void setSaturation(Short satChange) {
        this.saturation = satChange;
    }

    public float[] getXy() {
        return xy;
    }

    public void setXy(float[] xy) {
        this.xy = xy;
    }

    public Integer getColorTemperature() {
        return colorTemperature;
    }

    public void setColorTemperature(Integer ct) {
        this.colorTemperature = ct;
    }

    public Boolean isTurnedOn() {
        // Reports false for a null state instead of null.
        return isTurnedOn != null && isTurnedOn == true;
    }

    public void setTurnedOn(Boolean isTurnedOn) {
        this.isTurnedOn = isTurnedOn;
    }
}
