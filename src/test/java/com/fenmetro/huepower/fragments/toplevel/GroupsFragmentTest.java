/*
 * Tests the groups tab of the main screen against the bridge that AppTestBase connects. Each test
 * posts groups or light states to the bridge with bridgeRequest, opens MainActivity on tab 1 and
 * acts on Den's row at adapter position 1. It then polls the bridge with waitUntil until the
 * change lands. showGroupsTab sets the screen and list fields, which every later helper reads, so
 * a test must show the tab before it calls row, name or chooseFromSheet.
 */
package com.fenmetro.huepower.fragments.toplevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenmetro.huepower.AppTestBase;
import com.fenmetro.huepower.R;
import com.fenmetro.huepower.activities.MainActivity;
import com.fenmetro.huepower.adapters.GroupsAdapter;
import com.fenmetro.huesdk.data.group.BaseGroup;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import standin.bridge.AppStart;

public class GroupsFragmentTest extends AppTestBase {

    /**
     * The activity opened by the latest showGroupsTab call; after a recreate it holds the new
     * instance.
     */
    private MainActivity screen;
    /**
     * The groups RecyclerView of that screen, looked up again each time the tab is shown.
     */
    private RecyclerView list;

    /**
     * Puts group 1 "Den" (lights 1 and 2, both on) and group 2 "Study" (light 2) on the stand-in and
     * opens the groups tab once they show, below the all-lights row.
     */
    private void openGroupsTab() throws Exception {
        putGroups();
        showGroupsTab();
    }

    private void putGroups() throws Exception {
        connectBridge();
        // Den is posted first; the tests address it as groups/1 and find it at row 1.
        bridgeRequest("POST", "groups", "{\"name\":\"Den\",\"lights\":[\"1\",\"2\"]}");
        bridgeRequest("POST", "groups", "{\"name\":\"Study\",\"lights\":[\"2\"]}");
    }

    private void showGroupsTab() throws Exception {
        // Launches a fresh MainActivity; a test that needs a recreated screen passes its own
        // controller to the overload instead.
        showGroupsTab(AppStart.launch(new Intent(application, MainActivity.class)));
    }

    private void showGroupsTab(ActivityController<? extends Activity> controller) throws Exception {
        screen = (MainActivity) controller.get();
        // Bottom navigation item 1 is the groups tab, and the list is only looked up after the
        // switch.
        screen.getBottomNavigation().setCurrentItem(1);
        list = (RecyclerView) screen.findViewById(R.id.groupsRecycle);
        // The adapter should hold four items: the all-lights row at 0, Den at 1, Study at 2 and
        // one more item (the delete test waits for three). row(1) is checked before name(1),
        // because the row is null until it is laid out and name would throw on it.
        waitUntil("the groups show", () -> list.getAdapter().getItemCount() == 4 && row(1) != null
                && "Den".equals(name(1)));
    }

    private String name(int position) {
        // Throws if this position has no bound row, so callers check row first.
        return ((TextView) row(position).itemView.findViewById(R.id.groupName)).getText().toString();
    }

    private RecyclerView.ViewHolder row(int position) {
        // Null while the position has no bound view holder, for example before the first layout.
        return list.findViewHolderForAdapterPosition(position);
    }

    /** Waits until Den's row shows the group as not all on, so its icon acts on the state the test set up. */
    private void waitUntilDenShownOff() throws Exception {
        // A slider at progress 0 is how the row shows a group that is not all on; both tests that
        // switch lights off wait for it before tapping.
        waitUntil("the tab shows Den as not all on", () -> row(1) != null
                && ((SeekBar) row(1).itemView.findViewById(R.id.sbGroupBrightness)).getProgress() == 0);
    }

    private JsonObject light(int id) throws Exception {
        // Reads the light's state object from the bridge, so on and bri come from the bridge and
        // not from the app.
        return bridgeState("lights/" + id).getAsJsonObject().getAsJsonObject("state");
    }

    /** Long-presses the group's row and picks an entry of the sheet (0 rename, 2 delete). */
    private void chooseFromSheet(int item) throws Exception {
        // The long press opens a sheet dialog, and the step lets it show before its RecyclerView
        // is read from the latest dialog.
        row(1).itemView.performLongClick();
        AppStart.step();
        RecyclerView sheet = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        // Entry 1 starts rearranging, which the rearrange test uses.
        sheet.findViewHolderForAdapterPosition(item).itemView.performClick();
        AppStart.step();
    }

    @Test
    public void tappingAGroupsIconSwitchesItsLightsOff() throws Exception {
        openGroupsTab();
        // Both of Den's lights start on, so the icon tap switches the group off.
        row(1).itemView.findViewById(R.id.groupImage).performClick();
        // Only light 1 is polled and light 2 is asserted right after, so the test expects both to
        // be off by the time light 1 is.
        waitUntil("the group's lights are off", () -> !light(1).get("on").getAsBoolean());
        assertFalse(light(2).get("on").getAsBoolean());
    }

    @Test
    public void theGroupsStillActAfterTheScreenIsRecreated() throws Exception {
        putGroups();
        // recreate() rebuilds the activity before the tab is shown, so the click reaches the rows
        // of the new instance.
        showGroupsTab(AppStart.launch(new Intent(application, MainActivity.class)).recreate());
        row(1).itemView.findViewById(R.id.groupImage).performClick();
        waitUntil("the group's lights are off", () -> !light(1).get("on").getAsBoolean());
    }

    @Test
    public void tappingAnOffDimGroupSwitchesItOnAtAQuarter() throws Exception {
        putGroups();
        // Den is set off and dim (bri 20) before launch. The tap must turn it on at 64, about a
        // quarter of 255 (255 / 4 = 63.75), and not at 20.
        bridgeRequest("PUT", "groups/1/action", "{\"on\":false,\"bri\":20}");
        showGroupsTab();
        waitUntilDenShownOff();
        row(1).itemView.findViewById(R.id.groupImage).performClick();
        waitUntil("the group's lights are on", () -> light(1).get("on").getAsBoolean() && light(2).get("on").getAsBoolean());
        assertEquals(64, light(1).get("bri").getAsInt());
    }

    @Test
    public void tappingAPartlyLitGroupSwitchesAllItsLightsOn() throws Exception {
        putGroups();
        // Den is set to 150 and light 2 is then switched off, which leaves the group partly lit.
        bridgeRequest("PUT", "groups/1/action", "{\"bri\":150}");
        bridgeRequest("PUT", "lights/2/state", "{\"on\":false}");
        showGroupsTab();
        waitUntilDenShownOff();
        row(1).itemView.findViewById(R.id.groupImage).performClick();
        waitUntil("the desk is on", () -> light(2).get("on").getAsBoolean());
        // Light 2 comes back at its stored 150, so the tap switches lights on without resetting
        // their brightness, and light 1 stays on.
        assertEquals(150, light(2).get("bri").getAsInt());
        assertTrue(light(1).get("on").getAsBoolean());
    }

    @Test
    public void draggingAGroupsSliderSetsItsLightsBrightness() throws Exception {
        openGroupsTab();
        // The row skips the slider's first value, which its bind sends through the debounce.
        AppStart.step();
        AppStart.step();
        SeekBar slider = (SeekBar) row(1).itemView.findViewById(R.id.sbGroupBrightness);
        // Calling the listener with fromUser true acts like a finger. The bridge's bri must equal
        // the progress of 128 on both of the group's lights.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 128, true);
        waitUntil("the group's lights are at half brightness", () -> light(1).get("bri").getAsInt() == 128);
        assertEquals(128, light(2).get("bri").getAsInt());
    }

    @Test
    public void renamingAGroupChangesItsNameAndIcon() throws Exception {
        openGroupsTab();
        chooseFromSheet(0);
        // The rename dialog is a DialogFragment found by the tag snc, and its Dialog holds the
        // name field.
        Dialog dialog = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("snc")).getDialog();
        EditText name = (EditText) dialog.findViewById(R.id.etNameInput);
        // The field fills in after the dialog shows, so the test waits for Den before overwriting
        // it.
        waitUntil("the group's name is filled in", () -> name.getText().toString().equals("Den"));
        name.setText("Library");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The first positive press moved the same dialog from the name step to the icon step;
        // icon3 is then picked, and the next positive press saves both.
        dialog.findViewById(R.id.icon3).performClick();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the bridge has the new name", () -> bridgeState("groups/1").getAsJsonObject()
                .get("name").getAsString().equals("Library"));
        waitUntil("the tab shows the new name", () -> row(1) != null && name(1).equals("Library"));
        ImageView icon = (ImageView) row(1).itemView.findViewById(R.id.groupImage);
        // icon3 must show R.drawable.ic_computer, checked through the resource id the drawable was
        // created from.
        assertEquals("the chosen icon", R.drawable.ic_computer, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void deletingAGroupRemovesItFromTheBridge() throws Exception {
        openGroupsTab();
        chooseFromSheet(2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button of the confirmation dialog opened by the delete entry has been
        // pressed, so group 1 must leave the bridge.
        waitUntil("the bridge has no group 1", () -> !bridgeState("groups").getAsJsonObject().has("1"));
        // The four items become three once Den is gone.
        waitUntil("the tab no longer lists it", () -> list.getAdapter().getItemCount() == 3);
    }

    @Test
    public void rearrangingMovesOnlyTheDraggedGroupAndSavesTheOrder() throws Exception {
        openGroupsTab();
        // Sheet entry 1 puts the list into rearranging before the move.
        chooseFromSheet(1);
        // What the touch helper calls when Den is dragged onto Study.
        ((GroupsAdapter) list.getAdapter()).onItemMove(1, 2);
        // The floating button ends rearranging, and the order is only read after the following
        // step.
        screen.findViewById(R.id.floating_action_button).performClick();
        AppStart.step();
        // Only Den and Study trade places, and the all-lights row stays at 0.
        assertEquals(Arrays.asList(screen.getString(R.string.all_lights), "Study", "Den"),
                Arrays.asList(name(0), name(1), name(2)));
        // Reads the saved groups from the SDK cache by blocking on the first emission. Index 0 is
        // not checked; indices 1 and 2 must be in the new order.
        List<BaseGroup> saved = application.getSdk().getCacheManager().getAvailableGroups().toBlocking().first();
        assertEquals(Arrays.asList("Study", "Den"), Arrays.asList(saved.get(1).getName(), saved.get(2).getName()));
    }
}
