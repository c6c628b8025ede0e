/*
 * Opens a group's detail screen the way the groups tab does and checks that its brightness slider
 * and its light selector change the group on the bridge. The helper leaves the screen field set to
 * the opened GroupDetailActivity once its title shows the group name, and each test calls it
 * first. The tests then poll the bridge state until the change lands.
 */
package com.fenmetro.huepower.activities.detail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenmetro.huepower.AppTestBase;
import com.fenmetro.huepower.R;
import com.fenmetro.huepower.activities.MainActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import standin.bridge.AppStart;

public class GroupDetailActivityTest extends AppTestBase {

    private GroupDetailActivity screen;

    /** Puts group 1 "Den" (lights 1 and 2) on the stand-in and opens it from the groups tab. */
    private void openGroup() throws Exception {
        connectBridge();
        // The bridge gives this first group id 1, which the checks below read as groups/1.
        bridgeRequest("POST", "groups", "{\"name\":\"Den\",\"lights\":[\"1\",\"2\"]}");
        ActivityController<? extends Activity> main = AppStart.launch(new Intent(application, MainActivity.class));
        ((MainActivity) main.get()).getBottomNavigation().setCurrentItem(1);
        RecyclerView groups = (RecyclerView) main.get().findViewById(R.id.groupsRecycle);
        // Waits for the count of three and for row 1 to be bound, since clicking an unbound row
        // would fail on null.
        waitUntil("the group shows", () -> groups.getAdapter().getItemCount() == 3
                && groups.findViewHolderForAdapterPosition(1) != null);
        groups.findViewHolderForAdapterPosition(1).itemView.performClick();
        screen = (GroupDetailActivity) AppStart.followStartedActivity(application, main).get();
        // The title shows the group name once the group has loaded, so it marks the screen as
        // ready.
        waitUntil("the group is loaded", () -> "Den".equals(screen.getSupportActionBar().getTitle()));
    }

    @Test
    public void theBrightnessSliderSetsTheGroupsBrightness() throws Exception {
        openGroup();
        // The screen skips the slider's first value, which it sends through the debounce on resume.
        waitUntil("the slider's first (skipped) value has passed", () -> !screen.skipNextBrightness);
        SeekBar slider = (SeekBar) screen.findViewById(R.id.brightness);
        // Called directly with fromUser true, as a user's drag would report it.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 51, true);
        // Both of the group's lights must get 51; light 2 is checked after light 1 has it.
        waitUntil("the group's lights are at a fifth", () -> bridgeState("lights/1").getAsJsonObject()
                .getAsJsonObject("state").get("bri").getAsInt() == 51);
        assertEquals(51, bridgeState("lights/2").getAsJsonObject().getAsJsonObject("state").get("bri").getAsInt());
    }

    @Test
    public void uncheckingALightInTheSelectorTakesItOutOfTheGroup() throws Exception {
        openGroup();
        // Opens the light selector; the step lets it attach before its list is looked up.
        screen.findViewById(R.id.lightSelect).performClick();
        AppStart.step();
        RecyclerView lights = (RecyclerView) screen.findViewById(R.id.fragment_lights_container)
                .findViewById(R.id.lightsRecycle);
        // All three lights must be listed, with rows bound up to position 2, before the loop reads
        // rows 0 to 2.
        waitUntil("the lights are listed", () -> lights.getAdapter() != null && lights.getAdapter().getItemCount() == 3
                && lights.findViewHolderForAdapterPosition(2) != null);
        for (int i = 0; i < 3; i++) {
            View row = lights.findViewHolderForAdapterPosition(i).itemView;
            if (((TextView) row.findViewById(R.id.lightName)).getText().toString().equals("Desk")) {
                // Desk is ticked as a group member, so a click unticks it.
                row.performClick();
                break;
            }
        }
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        // Clicking the toolbar's ImageButton, its navigation button, leaves the selector, and the
        // change then reaches the bridge.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // Desk is light 2, so only light 1 is left.
        waitUntil("the group holds only the living room", () -> bridgeState("groups/1").getAsJsonObject()
                .get("lights").toString().equals("[\"1\"]"));
    }
}
