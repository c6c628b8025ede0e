/*
 * Tests the lights tab, which MainActivity shows at launch, against the bridge set up by
 * connectBridge. Rows are found by their shown name and acted on through clicks, slider listener
 * calls or touch events. Each result is then polled from the bridge with waitForLight.
 * openLightsTab stores the SDK and the RecyclerView in fields that every helper reads, so it runs
 * first in each test. The rearrange test reassigns list after it launches a second screen. The
 * data has Living room as light 1 and Desk as light 2, both lit, plus a light 3 that starts off.
 */
package com.fenmetro.huepower.fragments.toplevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.fenmetro.huepower.AppTestBase;
import com.fenmetro.huepower.R;
import com.fenmetro.huepower.activities.MainActivity;
import com.fenmetro.huepower.activities.detail.ActiveLightDetailActivity;
import com.fenmetro.huepower.activities.detail.LightDetailActivity;
import com.fenmetro.huepower.adapters.LightsAdapter;
import com.fenmetro.huepower.view.ListItemTouchHelperCallback;
import com.fenmetro.huesdk.HueSDK;
import com.fenmetro.huesdk.data.StateCommandData;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.bridge.AppStart;

/** The lights tab of the main screen, driven through its rows against the bridge stand-in. */
public class LightsFragmentTest extends AppTestBase {

    /**
     * Kept for commands sent straight through the SDK, bypassing the rows.
     */
    private HueSDK sdk;
    /**
     * The RecyclerView of the shown lights tab, which all row lookups search.
     */
    private RecyclerView list;

    private MainActivity openLightsTab() throws Exception {
        sdk = connectBridge();
        // No tab is selected, so the test relies on the lights tab being the one shown at launch.
        MainActivity main = (MainActivity) AppStart.launch(new Intent(application, MainActivity.class)).get();
        list = (RecyclerView) main.findViewById(R.id.lightsRecycle);
        // Both names must be laid out, so the list has bound its rows before any test acts.
        waitUntil("the lights are listed", () -> row("Desk") != null && row("Hallway") != null);
        return main;
    }

    /** The shown row of the light with this name, or null. */
    private View row(String name) {
        // Scans the attached children and not adapter positions, so a light that is not on screen
        // gives null. Children without a visible lightName view are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.lightName);
            if (text != null && text.getVisibility() == View.VISIBLE && name.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The active lights row, once the all-lights group has reached it. */
    private View activeLightsRow() throws Exception {
        // Position 0 counts as bound once its joystick icon has a click listener; clicking before
        // then would reach a view with no action.
        waitUntil("the active lights row is bound", () ->
                list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.joystickImage).hasOnClickListeners());
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    /** The light names in the order the list shows them. */
    private String order() {
        StringBuilder names = new StringBuilder();
        // Starts at 1 and stops before the last item, so the first row and the last adapter item
        // are left out. Each name ends with a semicolon, as in Desk;Hallway;Living room;.
        for (int i = 1; i < list.getAdapter().getItemCount() - 1; i++) {
            names.append(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.lightName)).getText()).append(';');
        }
        return names.toString();
    }

    private JsonObject light(String id) throws Exception {
        // Returns the whole light object: name and uniqueid sit at its top, while on and bri sit
        // inside state.
        return bridgeState("lights/" + id).getAsJsonObject();
    }

    private void waitForLight(String id, String key, String value) throws Exception {
        waitUntil("light " + id + " has " + key + " " + value, () -> {
            JsonObject light = light(id);
            // The name key is read from the top level and every other key from state. getAsString
            // turns a boolean into "true" or "false", so expected values are passed as strings.
            return value.equals((key.equals("name") ? light : light.getAsJsonObject("state")).get(key).getAsString());
        });
    }

    /** Moves a row's slider as a finger would, once the row's first (skipped) report has passed. */
    private void slide(String name, int progress) throws Exception {
        for (int i = 0; i < 3; i++) {
            AppStart.step();
        }
        SeekBar slider = (SeekBar) row(name).findViewById(R.id.detailBrightness);
        // setProgress alone reports fromUser false, so the listener is called again with true to
        // pass as a finger.
        slider.setProgress(progress);
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, progress, true);
    }

    private View sheetItem(int position) throws Exception {
        // Lets the sheet dialog from the preceding long press show before its list is read.
        AppStart.step();
        RecyclerView sheet = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        return sheet.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void tappingALightsIconSwitchesItOff() throws Exception {
        openLightsTab();
        // Living room is light 1 and starts on, so the tap must switch it off.
        row("Living room").findViewById(R.id.detailImage).performClick();
        waitForLight("1", "on", "false");
    }

    @Test
    public void tappingAnOffAndDimLightsIconSwitchesItOnAtAQuarter() throws Exception {
        openLightsTab();
        String desk = light("2").get("uniqueid").getAsString();
        // Desk is addressed by its uniqueid and not its bridge id. 0.05 of 255 is 12.75, which
        // reaches the bridge as 13.
        StateCommandData.build(sdk).setBrightness(0.05f).executeForLights(desk);
        waitForLight("2", "bri", "13");
        // Brightness is set before switching off, so the light is both dim and off; the row's
        // slider is then waited on until it reads 0.
        StateCommandData.build(sdk).setTurnedOn(false).executeForLights(desk);
        waitForLight("2", "on", "false");
        waitUntil("the desk row shows it off",
                () -> ((SeekBar) row("Desk").findViewById(R.id.detailBrightness)).getProgress() == 0);
        row("Desk").findViewById(R.id.detailImage).performClick();
        waitForLight("2", "on", "true");
        // The tap turns the light on at 64, a quarter of 255, and not at its earlier 13.
        assertEquals(64, light("2").getAsJsonObject("state").get("bri").getAsInt());
    }

    @Test
    public void slidingALightsBrightnessReachesTheBridge() throws Exception {
        openLightsTab();
        // Progress 128 must reach the bridge as bri 128 and leave the light on.
        slide("Living room", 128);
        waitForLight("1", "bri", "128");
        assertTrue(light("1").getAsJsonObject("state").get("on").getAsBoolean());
    }

    @Test
    public void slidingALitLightToTheBottomSwitchesItOff() throws Exception {
        openLightsTab();
        // Progress 2 counts as the bottom for a lit light, so the bridge must report it off rather
        // than dimmed.
        slide("Desk", 2);
        waitForLight("2", "on", "false");
    }

    @Test
    public void theActiveLightsToggleSwitchesEveryLitLightOff() throws Exception {
        openLightsTab();
        // Lights 1 and 2 start lit, so the toggle must switch both off.
        activeLightsRow().findViewById(R.id.joystickImage).performClick();
        waitForLight("1", "on", "false");
        waitForLight("2", "on", "false");
    }

    @Test
    public void flickingTheActiveLightsSliderBrightensTheLitLights() throws Exception {
        openLightsTab();
        View slider = activeLightsRow().findViewById(R.id.analogSlider);
        long now = SystemClock.uptimeMillis();
        float y = slider.getHeight() / 2f;
        // The touch presses at the slider's centre, moves to its right edge and lifts there, all
        // with one timestamp.
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, slider.getWidth() / 2f, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, slider.getWidth(), y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, slider.getWidth(), y, 0));
        // 200 of 255 plus a fifth of the range
        waitForLight("1", "bri", "251");
        waitForLight("2", "bri", "251");
        // Light 3 starts off and must stay off, since only lit lights are brightened.
        assertFalse(light("3").getAsJsonObject("state").get("on").getAsBoolean());
    }

    @Test
    public void rowsOpenTheLightAndActiveLightsDetails() throws Exception {
        openLightsTab();
        row("Desk").performClick();
        // getNextStartedActivity takes intents off the queue, so each check reads the intent of
        // the click just before it.
        Intent detail = shadowOf(application).getNextStartedActivity();
        assertEquals(LightDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen receives the light's uniqueid under the extra unique_id.
        assertEquals(light("2").get("uniqueid").getAsString(), detail.getStringExtra("unique_id"));

        activeLightsRow().findViewById(R.id.lightsDetail).performClick();
        assertEquals(ActiveLightDetailActivity.class.getName(),
                shadowOf(application).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void renamingALightFromItsSheetReachesTheBridge() throws Exception {
        openLightsTab();
        row("Desk").performLongClick();
        sheetItem(0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The name field is the first child of the dialog's custom view area.
        EditText name = (EditText) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0);
        // An empty name must keep the dialog open; only the later non-empty name closes it and
        // reaches the bridge.
        name.setText("");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());

        name.setText("Study");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        waitForLight("2", "name", "Study");
        waitUntil("the row shows the new name", () -> row("Study") != null);
    }

    @Test
    public void rearrangedLightsKeepTheirNewOrder() throws Exception {
        MainActivity main = openLightsTab();
        // The rows start in name order.
        assertEquals("Desk;Hallway;Living room;", order());
        row("Desk").performLongClick();
        // Sheet entry 1 starts rearranging.
        sheetItem(1).performClick();
        AppStart.step();
        // Moving position 3 onto 1 lifts Living room above Desk, which gives Living
        // room;Desk;Hallway;.
        new ListItemTouchHelperCallback((LightsAdapter) list.getAdapter())
                .onMove(list, list.findViewHolderForAdapterPosition(3), list.findViewHolderForAdapterPosition(1));
        AppStart.step();
        // The floating button ends rearranging, and the new order must then be saved.
        main.findViewById(R.id.floating_action_button).performClick();
        AppStart.step();
        assertEquals("Living room;Desk;Hallway;", order());

        // A second MainActivity must load the saved order rather than the name order.
        MainActivity again = (MainActivity) AppStart.launch(new Intent(application, MainActivity.class)).get();
        list = (RecyclerView) again.findViewById(R.id.lightsRecycle);
        waitUntil("the lights are listed again", () -> row("Hallway") != null);
        assertEquals("Living room;Desk;Hallway;", order());
    }

    @Test
    public void retappingTheLightsTabEndsRearrangingWithTheSnapshotIcon() throws Exception {
        MainActivity main = openLightsTab();
        row("Desk").performLongClick();
        sheetItem(1).performClick();
        AppStart.step();
        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).setCurrentItem(0);
        // Selecting tab 0 while it is already shown ends rearranging, and the floating button
        // returns to the snapshot icon.
        AppStart.step();
        FloatingActionButton fab = (FloatingActionButton) main.findViewById(R.id.floating_action_button);
        assertEquals(R.drawable.ic_snapshot, shadowOf(fab.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void deletingALightFromItsSheetRemovesItFromTheBridge() throws Exception {
        openLightsTab();
        row("Desk").performLongClick();
        sheetItem(2).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the delete is confirmed, the bridge and the list are polled in one condition,
        // since either may update first.
        waitUntil("the light is gone from the bridge and the list",
                () -> !bridgeState("lights").getAsJsonObject().has("2") && row("Desk") == null);
    }
}
