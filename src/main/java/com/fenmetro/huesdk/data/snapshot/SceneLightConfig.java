/*
 * Holds one light's state inside a scene as Gson-mapped bridge fields and converts between it and
 * the SDK's light types. fromLightData picks a colour representation from the light's colour mode.
 * toLightData turns the stored state back into a SnapshotLightData and chooses its colour mode
 * from whichever value is present.
 */
package com.fenmetro.huesdk.data.snapshot;

import com.google.gson.annotations.SerializedName;
import com.fenmetro.huesdk.data.light.LightData;

import java.util.Arrays;

public class SceneLightConfig {

    @SerializedName("bri") public Short brightness;
    @SerializedName("sat") public Short saturation;
    @SerializedName("xy") public float[] xy;

    @SerializedName("ct") public Integer colorTemperature;

    @SerializedName("hue") public Integer hue;

    @SerializedName("on") public Boolean on;
    @SerializedName("effect") public String effect;
    @SerializedName("transitiontime") public Integer transitionTime;

    public static SceneLightConfig fromLightData(LightData data) {
        SceneLightConfig config = new SceneLightConfig();
        config.on = data.isTurnedOn();
        config.brightness = data.getBrightness();

        // The colour mode is compared case-insensitively; any mode other than ct, including hs, is
        // stored as xy, while hue, saturation and transition time stay null.
        if ("ct".equalsIgnoreCase(data.getColorMode())) {
            config.colorTemperature = data.getCt();
        } else {
            config.xy = data.getXy();
        }
        config.effect = data.getEffect();
        return config;
    }

    public SnapshotLightData toLightData(String lightId) {
        SnapshotLightData data = new SnapshotLightData();
        data.setTurnedOn(on);
        data.setBrightness(brightness);
        data.setHue(hue);
        data.setSaturation(saturation);
        // A non-null colour temperature wins; otherwise xy mode is chosen even when xy itself is
        // null.
        if (colorTemperature != null) {
            data.setColorTemperature(colorTemperature);
            data.setColorMode("ct".toLowerCase());
        } else {
            data.setXy(xy);
            data.setColorMode("xy".toLowerCase());
        }
        data.setUniqueId(lightId);
        return data;
    }

    @Override
    public String toString() {
        return "SceneLightConfig{" +
                "on=" + on +
                ", brightness=" + brightness +
                ", hue=" + hue +
                ", saturation=" + saturation +
                ", xy=" + Arrays.toString(xy) +
                ", colorTemperature=" + colorTemperature +
                ", effect='" + effect + '\'' +
                ", transitionTime=" + transitionTime +
                '}';
    }
}
