/*
 * Records a sleep timer's start time, its length and each light's brightness at creation, and
 * saves the timer as JSON in the default SharedPreferences. From these it works out the remaining
 * time and a linearly faded brightness for each light. The per-bridge id map is filled by
 * setIdsByBridge and read by the bridge lookups, which need it set first; it is saved and restored
 * with the rest of the object.
 */
package com.fenmetro.huesdk.data.schedule;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.fenmetro.huesdk.data.light.LightData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SleepTimer {

    public final int duration;
    public final boolean fadeOut;
    public final long startTime;
    public final List<LightBrightnessState> lights;

    // Ids of the timer's content on each hue bridge, keyed by bridge serial number.
    private Map<String, String> idsByBridge;

    public SleepTimer(int duration, List<LightData> lights, boolean fadeOut) {
        this.duration = duration;
        this.fadeOut = fadeOut;
        // The timer counts from construction; a timer restored by load keeps its saved start time,
        // so the remaining time carries over.
        this.startTime = System.currentTimeMillis();
        this.lights = new ArrayList<>();
        for (LightData light : lights) {
            // Brightness is captured once here and later scaled; it is not read from the lights
            // again.
            this.lights.add(new LightBrightnessState(light.getUniqueId(), light.getBrightness()));
        }
    }

    public static SleepTimer load(Context context, String key) {
        final String serialized = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
        // A missing key yields null instead of a timer.
        if (serialized != null) {
            return new Gson().fromJson(serialized, SleepTimer.class);
        } else {
            return null;
        }
    }

    public static void removeFromPreferences(Context context, String key) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(key).apply();
    }

    public void setIdsByBridge(Map<String, String> idsByBridge) {
        this.idsByBridge = idsByBridge;
    }

    public int getScheduleIdOnBridge(String bridgeSpecialNumber) {
        final String stringId = idsByBridge.get(bridgeSpecialNumber);
        // Throws NumberFormatException when the bridge has no entry, because the looked-up id is
        // then null.
        return Integer.parseInt(stringId);
    }

    public String getSceneIdOnBridge(String bridgeSpecialNumber) {
        return idsByBridge.get(bridgeSpecialNumber);
    }

    public Set<String> supportedBridgeSerials() {
        return idsByBridge.keySet();
    }

    public void save(Context context, String key) {
        final String serialized = new Gson().toJson(this);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(key, serialized).apply();

    }

    public int getRemainingSeconds() {
        // Example: duration 600 and a start 120000 ms ago give (600000 - 120000) / 1000 = 480;
        // once the end has passed, the result turns negative.
        return (int) ((startTime + duration * 1000 - System.currentTimeMillis()) / 1000L);
    }

    public float getRemainingPercentage() {
        final int remainingSeconds = getRemainingSeconds();
        if (remainingSeconds > 0) {
            // Ratio in 0..1 of the time left; 480 of 600 seconds gives 0.8, and zero or negative
            // remaining time gives 0.
            return (float) remainingSeconds / (float) duration;
        }
        return 0f;
    }

    /**
     * Returns the brightness that each sleep timer related light is expected to have at the current time.
     */
    public List<LightBrightnessState> getCurrentBrightnessState() {
        List<LightBrightnessState> output = new ArrayList<>();
        float percentage = getRemainingPercentage();
        for (LightBrightnessState light : lights) {
            // Scales the captured brightness by the remaining ratio and rounds it, e.g. 200 * 0.8
            // = 160, reaching 0 when the timer ends.
            short adjustedBrightness = (short) Math.round(light.brightness * percentage);
            output.add(new LightBrightnessState(light.lightUniqueId, adjustedBrightness));
        }
        return output;
    }

    /**
     * Returns the ids of all lights that are affected by this sleep timer.
     */
    public List<String> getLightIds() {
        List<String> ids = new ArrayList<>();
        for (LightBrightnessState state : lights) {
            ids.add(state.lightUniqueId);
        }
        return ids;
    }

    public static class LightBrightnessState {
        public final String lightUniqueId;
        public final short brightness;
        private LightBrightnessState(String lightUniqueId, short brightness) {
            this.lightUniqueId = lightUniqueId;
            this.brightness = brightness;
        }
    }
}
