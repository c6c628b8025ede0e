/*
 * Holds the state a schedule sets on one light, keyed by the light's uniqueId. The numeric values
 * are boxed so that null can mean unset. Setters store any negative value as null, and getters
 * report null as -1, or as 4 for the transition time. fromLightData copies a light's current
 * state, and toSceneLightConfig converts the stored values, passing nulls through unchanged.
 */
package com.fenmetro.huesdk.data.schedule;

import com.fenmetro.huesdk.data.light.LightData;
import com.fenmetro.huesdk.data.snapshot.SceneLightConfig;

import java.util.Arrays;

public class ScheduleLightData {
    private String uniqueId;
    private String colorMode;
    private float[] xy;

    private Integer hue;
    private Short brightness;
    private Short saturation;
    private Integer colorTemperature;

    private boolean on;
    private Integer transitionTime;

    /**
     * Copies the light's state, including whether it is on, and ScheduleBuilder overrides on
     * afterwards. Negative values become null through the setters, and the transition time stays
     * unset.
     */
    public static ScheduleLightData fromLightData(LightData lightData) {
        ScheduleLightData scheduleLightData = new ScheduleLightData();
        scheduleLightData.setUniqueId(lightData.getUniqueId());
        scheduleLightData.setColorMode(lightData.getColorMode());
        scheduleLightData.setHue(lightData.getHue());
        scheduleLightData.setBrightness(lightData.getBrightness());
        scheduleLightData.setSaturation(lightData.getSaturation());
        scheduleLightData.setXy(lightData.getXy());
        scheduleLightData.setColorTemperature(lightData.getCt());
        scheduleLightData.setOn(lightData.isTurnedOn());

        return scheduleLightData;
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

    /**
     * Both null and 0 are reported as -1; for example, setHue(0) stores 0 but getHue returns -1,
     * while toSceneLightConfig passes the stored 0.
     */
    public int getHue() {
        if(hue == null || hue == 0) {
            return -1;
        }
        return hue;
    }

    /**
     * Negative input is stored as null, so setHue(-5) followed by getHue gives -1.
     */
    public void setHue(Integer hue) {
        if(hue != null && hue < 0) {
            this.hue = null;
        } else {
            this.hue = hue;
        }
    }

    /**
     * Unset reads as -1, while a stored 0 is returned as 0, unlike getHue.
     */
    public short getBrightness() {
        if(brightness == null) {
            return -1;
        }
        return brightness;
    }

    public void setBrightness(Short brightness) {
        if(brightness != null && brightness < 0) {
            this.brightness = null;
        } else {
            this.brightness = brightness;
        }
    }

    public short getSaturation() {
        if(saturation == null) {
            return -1;
        }
        return saturation;
    }

    public void setSaturation(Short saturation) {
        if(saturation != null && saturation < 0) {
            this.saturation = null;
        } else {
            this.saturation = saturation;
        }
    }

    public float[] getXy() {
        return xy;
    }

    /**
     * Keeps the array passed in, so later writes to that array show up here and in equals.
     */
    public void setXy(float[] xy) {
        this.xy = xy;
    }

    public int getColorTemperature() {
        if(colorTemperature == null) {
            return -1;
        }
        return colorTemperature;
    }

    public void setColorTemperature(Integer colorTemperature) {
        if(colorTemperature != null && colorTemperature < 0) {
            this.colorTemperature = null;
        } else {
            this.colorTemperature = colorTemperature;
        }
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
    }

    /**
     * Unset reads as 4, the same floor ScheduleBuilder.calculateTransitionTime uses, and
     * ScheduleData.getFadeDuration returns this value.
     */
    public int getTransitionTime() {
        if (transitionTime == null) {
            return 4;
        }
        return transitionTime;
    }

    public void setTransitionTime(Integer transitionTime) {
        if(transitionTime != null && transitionTime < 0) {
            this.transitionTime = null;
        } else {
            this.transitionTime = transitionTime;
        }
    }

    /**
     * Copies the boxed fields directly, so unset values stay null rather than becoming -1. Only
     * one colour form is set: the colour temperature when the mode is "ct" in any letter case, and
     * otherwise xy, including when the mode is null.
     */
    public SceneLightConfig toSceneLightConfig() {
        SceneLightConfig sceneLightConfig = new SceneLightConfig();

        sceneLightConfig.on = this.on;
        sceneLightConfig.brightness = this.brightness;
        sceneLightConfig.hue = this.hue;
        sceneLightConfig.saturation = this.saturation;
        sceneLightConfig.transitionTime = this.transitionTime;

        if("ct".equalsIgnoreCase(this.colorMode)) {
            sceneLightConfig.colorTemperature = this.colorTemperature;
        } else {
            sceneLightConfig.xy = this.xy;
        }

        return sceneLightConfig;
    }

    /**
     * xy goes through Arrays.equals, which compares contents; equals on the arrays themselves
     * would match only the same array object.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ScheduleLightData that = (ScheduleLightData) o;

        if (on != that.on) return false;
        if (uniqueId != null ? !uniqueId.equals(that.uniqueId) : that.uniqueId != null)
            return false;
        if (colorMode != null ? !colorMode.equals(that.colorMode) : that.colorMode != null)
            return false;
        if (hue != null ? !hue.equals(that.hue) : that.hue != null) return false;
        if (brightness != null ? !brightness.equals(that.brightness) : that.brightness != null)
            return false;
        if (saturation != null ? !saturation.equals(that.saturation) : that.saturation != null)
            return false;
        if (!Arrays.equals(xy, that.xy)) return false;
        if (colorTemperature != null ? !colorTemperature.equals(that.colorTemperature) : that.colorTemperature != null)
            return false;
        return transitionTime != null ? transitionTime.equals(that.transitionTime) : that.transitionTime == null;

    }

    /**
     * Uses Arrays.hashCode for xy so the hash agrees with the content-based equals.
     */
    @Override
    public int hashCode() {
        int result = uniqueId != null ? uniqueId.hashCode() : 0;
        result = 31 * result + (colorMode != null ? colorMode.hashCode() : 0);
        result = 31 * result + (hue != null ? hue.hashCode() : 0);
        result = 31 * result + (brightness != null ? brightness.hashCode() : 0);
        result = 31 * result + (saturation != null ? saturation.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(xy);
        result = 31 * result + (colorTemperature != null ? colorTemperature.hashCode() : 0);
        result = 31 * result + (on ? 1 : 0);
        result = 31 * result + (transitionTime != null ? transitionTime.hashCode() : 0);
        return result;
    }
}
