/*
 * Opens the active lights screen and checks that its brightness slider, its on/off toggle and a
 * favourite colour edit reach the lit lights on the bridge. In this setup lights 1 and 2 start lit
 * and light 3 starts off. open waits for two things the screen loads separately: the toggle's
 * click listener and the all-lights group, which is read from a field by reflection. state and on
 * read a light's bridge state back for the checks.
 */
package com.fenmetro.huepower.activities.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;

import com.fenmetro.huepower.AppTestBase;
import com.fenmetro.huepower.R;
import com.fenmetro.huesdk.data.group.BaseGroup;
import com.flask.colorpicker.ColorPickerView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import standin.bridge.AppStart;

/** The active lights screen, opened as the lights tab's active-lights row opens it. */
public class ActiveLightDetailActivityTest extends AppTestBase {

    private Activity open() throws Exception {
        connectBridge();
        Intent intent = new Intent(application, ActiveLightDetailActivity.class);
        intent.putExtra("detail_type", 2);
        intent.putExtra("status_bar_color", 0);
        Activity detail = AppStart.launch(intent).get();
        // The screen loads the active lights and the all-lights group its toggle acts on separately.
        waitUntil("the active lights are shown and the all-lights group is loaded", () -> detail.findViewById(R.id.image)
                .hasOnClickListeners() && allLightsGroup(detail) != null && !allLightsGroup(detail).getLights().isEmpty());
        return detail;
    }

    private static BaseGroup allLightsGroup(Activity detail) throws Exception {
        // Looks the field up by name, so renaming it breaks this lookup with NoSuchFieldException.
        Field field = ActiveLightDetailActivity.class.getDeclaredField("allLightsGroup");
        // Needed to read a field that is not public.
        field.setAccessible(true);
        return (BaseGroup) field.get(detail);
    }

    private JsonObject state(String lightId) throws Exception {
        return bridgeState("lights/" + lightId).getAsJsonObject().getAsJsonObject("state");
    }

    private boolean on(String lightId) throws Exception {
        return state(lightId).get("on").getAsBoolean();
    }

    @Test
    public void aBrightnessChangeReachesEveryLitLight() throws Exception {
        Activity detail = open();
        SeekBar slider = (SeekBar) detail.findViewById(R.id.brightness);
        // The screen skips its slider's first value, so a change made while that flag is still set
        // would not be the one sent.
        waitUntil("the slider's first (skipped) value has passed", () -> !((DetailActivity) detail).skipNextBrightness);
        slider.setProgress(90);
        // setProgress alone reports fromUser as false, so the listener is called directly with
        // true to act as a user's drag.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 90, true);
        waitUntil("both lit lights have the new brightness",
                () -> state("1").get("bri").getAsInt() == 90 && state("2").get("bri").getAsInt() == 90);
        // Light 3, which was off, is not switched on by the change.
        assertFalse(on("3"));
    }

    @Test
    public void theToggleSwitchesTheLitLightsOffAndThenAllOn() throws Exception {
        Activity detail = open();
        detail.findViewById(R.id.image).performClick();
        waitUntil("the lights are off", () -> !on("1") && !on("2"));
        SeekBar slider = (SeekBar) detail.findViewById(R.id.brightness);
        // The second tap must act on the off state, so the test waits until both the slider and
        // the screen's all-lights group show the lights off.
        waitUntil("the screen shows them off and its all-lights group has them off",
                () -> slider.getProgress() == 0 && !allLightsGroup(detail).getLights().isEmpty()
                        && !allLightsGroup(detail).isAnyOn());
        detail.findViewById(R.id.image).performClick();
        waitUntil("the lights are on again", () -> on("1") && on("2"));
    }

    @Test
    public void editingAFavouritePreviewsOnTheLitLights() throws Exception {
        // A single favourite, red, is saved before the screen opens, so it sits at grid position
        // 0.
        application.getDefaultSharedPreferences().edit().putString("favorite_colors", "RGB:" + Color.RED).commit();
        Activity detail = open();
        RecyclerView grid = (RecyclerView) detail.findViewById(R.id.colorButtonRecycler);
        // A long press opens a dialog with a list; row 1 of that list starts the picker for
        // editing.
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button).performLongClick();
        AppStart.step();
        RecyclerView sheet = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        sheet.findViewHolderForAdapterPosition(1).itemView.performClick();
        ShadowActivity.IntentForResult started = shadowOf(detail).getNextStartedActivityForResult();
        // Request code 7 starts the favourite edit, as it does on the light detail screen.
        assertEquals(7, started.requestCode);
        // Robolectric only records the started intent, so the picker is launched here from that
        // intent.
        Activity picker = AppStart.launch(started.intent).get();
        ((ColorPickerView) picker.findViewById(R.id.colorPickerView)).setInitialColor(Color.BLUE, true);
        // An x below 0.2 means light 1 shows blue while the picker is still open, before any save.
        waitUntil("the lit colour light shows the colour being picked",
                () -> state("1").get("xy").getAsJsonArray().get(0).getAsFloat() < 0.2f);
    }
}
