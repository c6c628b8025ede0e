/*
 * Opens the light detail screen for one light and checks its brightness slider and its grid of
 * colour buttons. The grid shows favourites first and recents after them, both stored in default
 * shared preferences as ';'-separated "TYPE:value" entries. Picked colours arrive through the
 * colour picker: pick takes the intent the screen started for a result, runs the picker on it and
 * feeds the picker's result back into the screen. reopen launches the same intent again to check
 * what outlives the activity. Light 1 is a colour light and light 2 takes only temperatures.
 */
package com.fenmetro.huepower.activities.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenmetro.huepower.AppTestBase;
import com.fenmetro.huepower.R;
import com.fenmetro.huepower.activities.SuperColorPickerActivity;
import com.fenmetro.huepower.adapters.ColorButtonAdapter;
import com.fenmetro.huesdk.utils.colors.ColorType;
import com.flask.colorpicker.ColorPickerView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.bridge.AppStart;

/** The light detail screen opened as the lights tab opens it, with the colour picker it starts. */
public class LightDetailActivityTest extends AppTestBase {

    private Activity detail;
    private RecyclerView grid;

    /**
     * The screen finds its light by uniqueid, taken from the bridge so it matches whatever the
     * bridge reports.
     */
    private void open(String lightId) throws Exception {
        connectBridge();
        Intent intent = new Intent(application, LightDetailActivity.class);
        intent.putExtra("detail_type", 0);
        intent.putExtra("unique_id", bridgeState("lights/" + lightId).getAsJsonObject().get("uniqueid").getAsString());
        detail = AppStart.launch(intent).get();
        grid = (RecyclerView) detail.findViewById(R.id.colorButtonRecycler);
        // A click listener on the image is taken as the sign that the light has loaded.
        waitUntil("the light is shown", () -> detail.findViewById(R.id.image).hasOnClickListeners());
    }

    private void store(String key, String colors) {
        // commit writes synchronously, so the value is stored before the screen reads it.
        application.getDefaultSharedPreferences().edit().putString(key, colors).commit();
    }

    private String stored(String key) {
        // Gives an empty string when the key was never written.
        return application.getDefaultSharedPreferences().getString(key, "");
    }

    private JsonObject state(String lightId) throws Exception {
        return bridgeState("lights/" + lightId).getAsJsonObject().getAsJsonObject("state");
    }

    private ColorButtonAdapter colors() {
        return (ColorButtonAdapter) grid.getAdapter();
    }

    private View button(int position) {
        // Throws a null pointer if that position is not bound yet.
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.button);
    }

    /** Picks color in the picker the screen started with requestCode, saves, and hands the result back. */
    private Intent pick(int requestCode, int color) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(detail).getNextStartedActivityForResult();
        // Fails here if the screen started the picker with another request code, so each caller
        // states which action it expects: 5 for the palette, 6 for a new favourite and 7 for a
        // favourite edit.
        assertEquals(requestCode, started.requestCode);
        Activity picker = AppStart.launch(started.intent).get();
        ((ColorPickerView) picker.findViewById(R.id.colorPickerView)).setInitialColor(color, true);
        // Menu item 1 is the picker's save; its result code and intent are then delivered to the
        // screen as a returned activity result.
        shadowOf(picker).clickMenuItem(1);
        shadowOf(detail).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Returns the intent that started the picker, so callers can check the extras the screen
        // passed.
        return started.intent;
    }

    private void reopen() throws Exception {
        // Starts a fresh instance with the same intent; grid has to be looked up again because the
        // old view belongs to the previous activity.
        detail = AppStart.launch(detail.getIntent()).get();
        grid = (RecyclerView) detail.findViewById(R.id.colorButtonRecycler);
    }

    @Test
    public void showsTheLightAndSendsABrightnessChange() throws Exception {
        open("1");
        assertEquals("Living room", ((AppCompatActivity) detail).getSupportActionBar().getTitle());
        SeekBar brightness = (SeekBar) detail.findViewById(R.id.brightness);
        // The slider shows light 1's starting brightness of 200 before any change.
        assertEquals(200, brightness.getProgress());
        waitUntil("the slider's first (skipped) value has passed", () -> !((DetailActivity) detail).skipNextBrightness);
        brightness.setProgress(100);
        // setProgress reports fromUser as false, so the listener is called directly with true.
        shadowOf(brightness).getOnSeekBarChangeListener().onProgressChanged(brightness, 100, true);
        waitUntil("the bridge has the new brightness", () -> state("1").get("bri").getAsInt() == 100);
    }

    @Test
    public void aColourPickedFromThePaletteLandsInTheRecentsAndStays() throws Exception {
        open("1");
        detail.findViewById(R.id.palette).performClick();
        Intent picker = pick(5, Color.BLUE);
        assertEquals(bridgeState("lights/1").getAsJsonObject().get("uniqueid").getAsString(),
                picker.getStringExtra(SuperColorPickerActivity.UNIQUE_ID));
        // An x below 0.2 is at blue's corner of the CIE chart.
        waitUntil("the light shows the picked colour", () -> state("1").get("xy").getAsJsonArray().get(0).getAsFloat() < 0.2f);
        ColorType blue = new ColorType("RGB", Color.BLUE);
        // The picked colour becomes the first recent.
        assertEquals(blue, colors().getColorForPosition(colors().getRecentOffset()));

        // After a relaunch the recent is still first, so it outlives the activity.
        reopen();
        assertEquals(blue, colors().getColorForPosition(colors().getRecentOffset()));
    }

    @Test
    public void favouritesAreAddedAndEditedThroughThePicker() throws Exception {
        open("1");
        // With no favourites, button 0 starts the picker with request code 6 to add one.
        button(0).performClick();
        pick(6, Color.GREEN);
        assertEquals(new ColorType("RGB", Color.GREEN), colors().getColorForPosition(0));

        // Steps so the grid rebinds with the new favourite before it is long-pressed.
        AppStart.step();
        button(0).performLongClick();
        AppStart.step();
        RecyclerView sheet = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        // Row 1 of the long-press dialog starts the edit picker; edit position 0 travels in the
        // intent and comes back with the result.
        sheet.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(0, pick(7, Color.RED).getIntExtra(SuperColorPickerActivity.EDIT_POSITION, -1));

        reopen();
        // The edit replaces the favourite in place, so there is still one favourite and it is now
        // red.
        assertEquals(1, colors().getFavoritesCount());
        assertEquals(new ColorType("RGB", Color.RED), colors().getColorForPosition(0));
    }

    @Test
    public void eachColourButtonShowsItsOwnColour() throws Exception {
        // Two recents, red and then blue.
        store("recent_colors", "RGB:" + Color.RED + ";RGB:" + Color.BLUE);
        open("1");
        // Position 1 is drawn with a transparent fill; with no favourites, recents start at
        // position 4, so red is at 4 and blue at 5.
        assertEquals(Color.TRANSPARENT, fill(1));
        assertEquals(Color.RED, fill(4));
        assertEquals(Color.BLUE, fill(5));
    }

    private int fill(int position) {
        // Reads layer 0 of the button's ripple background as a GradientDrawable and takes its
        // default fill colour; any other background type makes the casts throw.
        RippleDrawable background = (RippleDrawable) button(position).getBackground();
        return ((GradientDrawable) background.getDrawable(0)).getColor().getDefaultColor();
    }

    @Test
    public void tappingARecentSendsItAndMovesItToTheFront() throws Exception {
        store("recent_colors", "RGB:" + Color.RED + ";RGB:" + Color.BLUE);
        open("1");
        // Button 5 is blue, the second recent.
        button(5).performClick();
        waitUntil("the light shows blue", () -> state("1").get("xy").getAsJsonArray().get(0).getAsFloat() < 0.2f);
        // Tapping it moves blue ahead of red in the stored order.
        assertEquals("RGB:" + Color.BLUE + ";RGB:" + Color.RED, stored("recent_colors"));
    }

    @Test
    public void aRecentPickedForAnOffDimLightSwitchesItOnAtAQuarter() throws Exception {
        store("recent_colors", "RGB:" + Color.RED);
        open("1");
        // Brightness is dropped to 2 before the light is switched off, so picking the recent has
        // to raise it.
        bridgeRequest("PUT", "lights/1/state", "{\"bri\":2}");
        bridgeRequest("PUT", "lights/1/state", "{\"on\":false}");
        // Refreshes the SDK's view of the bridge so the screen learns of the changes made directly
        // above.
        application.getSdk().refreshActiveBridgeList();
        // The back palette becoming visible marks the screen as showing the light off.
        waitUntil("the screen shows the light off", () -> detail.findViewById(R.id.backpalette).getVisibility() == View.VISIBLE);
        button(4).performClick();
        waitUntil("the light is on", () -> state("1").get("on").getAsBoolean());
        // 64 is about a quarter of the bridge's top brightness of 254.
        assertEquals(64, state("1").get("bri").getAsInt());
    }

    @Test
    public void recentsKeepTheEightNewest() throws Exception {
        // Eight recents, from CT:2100 to CT:2800.
        store("recent_colors", "CT:2100;CT:2200;CT:2300;CT:2400;CT:2500;CT:2600;CT:2700;CT:2800");
        open("1");
        detail.findViewById(R.id.palette).performClick();
        pick(5, Color.BLUE);
        // Blue goes to the front and the last entry, CT:2800, is dropped, so there are still
        // eight.
        assertEquals("RGB:" + Color.BLUE + ";CT:2100;CT:2200;CT:2300;CT:2400;CT:2500;CT:2600;CT:2700", stored("recent_colors"));
        assertEquals(8, colors().getRecentsCount());
    }

    @Test
    public void longPressingARecentMakesItAFavouriteOnlyOnce() throws Exception {
        store("recent_colors", "RGB:" + Color.RED);
        open("1");
        // Button 4 is the only recent, red; a long press adds it to the favourites.
        button(4).performLongClick();
        AppStart.step();
        assertEquals("RGB:" + Color.RED, stored("favorite_colors"));

        // With one favourite added, the recents start later, so the same red is found at
        // getRecentOffset; a second long press leaves the count at 1 and shows a snackbar instead.
        button(colors().getRecentOffset()).performLongClick();
        assertEquals(1, colors().getFavoritesCount());
        AppStart.step();
        TextView snackbar = (TextView) detail.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("This color is already a favorite", snackbar.getText().toString());
    }

    @Test
    public void aTemperatureLightOffersOnlyTemperatures() throws Exception {
        store("recent_colors", "RGB:" + Color.RED + ";CT:3000");
        open("2");
        // Light 2 takes only temperatures, so of the two recents only CT:3000 is shown.
        assertEquals(1, colors().getRecentsCount());
        assertEquals(new ColorType("CT", 3000), colors().getColorForPosition(colors().getRecentOffset()));

        detail.findViewById(R.id.palette).performClick();
        Intent picker = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals("CT", picker.getStringExtra(SuperColorPickerActivity.C_TYPE));
        // the light's 366 mired
        assertEquals(2732, picker.getIntExtra(SuperColorPickerActivity.INITIAL_COLOR, 0));
        // CT_ONLY keeps the picker to temperatures for this light.
        assertTrue(picker.getBooleanExtra(SuperColorPickerActivity.CT_ONLY, false));
    }

    @Test
    public void rearrangingATemperatureLightsFavouritesKeepsTheHiddenColours() throws Exception {
        store("favorite_colors", "RGB:" + Color.RED + ";CT:3000;CT:4000");
        open("2");
        ((DetailActivity) detail).setDragMode(true);
        // Positions count only what this light shows: red is hidden, so 0 and 1 are CT:3000 and
        // CT:4000, and moving 0 to 1 swaps them.
        colors().onItemMove(0, 1);
        // After back, the stored order has the swap applied while the hidden red keeps its place
        // at the front.
        detail.onBackPressed();
        assertEquals("RGB:" + Color.RED + ";CT:4000;CT:3000", stored("favorite_colors"));
    }
}
