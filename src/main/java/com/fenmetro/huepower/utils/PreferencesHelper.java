/*
 * Reads and writes boolean flags in the app's default SharedPreferences that record whether each
 * tutorial or hint has been shown. Every flag reads as false until its setter stores a value. Each
 * setter stores exactly what it is passed, so passing false makes that tutorial count as unseen
 * again.
 */
package com.fenmetro.huepower.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesHelper {

    private static final String SNAPSHOT_MAIN_TUTORIAL_SHOWN = "snapshot_main_tutorial_shown";
    private static final String SNAPSHOT_CREATE_TUTORIAL_SHOWN = "snapshot_create_tutorial_shown";

    private static final String LIGHTS_MAIN_TUTORIAL_SHOWN = "lights_main_tutorial_shown";

    private static final String GROUPS_ALL_LIGHTS_TUTORIAL_SHOWN = "groups_all_lights_tutorial_shown";

    private static final String COLOR_PICKER_COLOR_TEMPERATURE_SHOWN = "color_picker_color_temperature_shown";

    private final SharedPreferences preferences;

    private PreferencesHelper(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Each call builds a new wrapper, but all wrappers read the same default preferences file, so
     * a flag written through one is visible through any other.
     */
    public static PreferencesHelper from(Context context) {
        return new PreferencesHelper(context);
    }

    public boolean isMainSnapshotTutorialShown() {
        return preferences.getBoolean(SNAPSHOT_MAIN_TUTORIAL_SHOWN, false);
    }

    public void setMainSnapshotTutorialShown(boolean show) {
        // apply() updates the in-memory value at once and writes to disk in the background, so a
        // read right after this call already sees the new value.
        preferences.edit().putBoolean(SNAPSHOT_MAIN_TUTORIAL_SHOWN, show).apply();
    }

    public boolean isCreateSnapshotTutorialShown() {
        return preferences.getBoolean(SNAPSHOT_CREATE_TUTORIAL_SHOWN, false);
    }

    public void setCreateSnapshotTutorialShown(boolean show) {
        preferences.edit().putBoolean(SNAPSHOT_CREATE_TUTORIAL_SHOWN, show).apply();
    }

    public boolean isLightsMainTutorialShown() {
        return preferences.getBoolean(LIGHTS_MAIN_TUTORIAL_SHOWN, false);
    }

    public void setLightsMainTutorialShown(boolean show) {
        preferences.edit().putBoolean(LIGHTS_MAIN_TUTORIAL_SHOWN, show).apply();
    }

    public boolean isGroupsAllLightsTutorialShown() {
        return preferences.getBoolean(GROUPS_ALL_LIGHTS_TUTORIAL_SHOWN, false);
    }

    public void setGroupsAllLightsTutorialShown(boolean show) {
        preferences.edit().putBoolean(GROUPS_ALL_LIGHTS_TUTORIAL_SHOWN, show).apply();
    }

    public boolean isColorPickerColorTemperatureShown() {
        return preferences.getBoolean(COLOR_PICKER_COLOR_TEMPERATURE_SHOWN, false);
    }

    public void setColorPickerColorTemperatureShown(boolean show) {
        preferences.edit().putBoolean(COLOR_PICKER_COLOR_TEMPERATURE_SHOWN, show).apply();
    }
}
