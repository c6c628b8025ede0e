/*
 * Drives the screen that the main screen's floating button opens, where lights are picked and
 * saved as a group from tab 1 or as a snapshot from tab 2. Each test opens it through openFromTab,
 * ticks lights by name with tapLight and saves through saveAs. It then reads the bridge's JSON to
 * check what was created and polls the main screen's list for the new row. The fields hold the
 * controllers and views of the current run so the helpers can share them, so openFromTab must run
 * first in each test. The last test reopens a saved snapshot and polls until the edit screen ticks
 * its lights.
 */
package com.fenmetro.huepower.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.TextView;

import com.fenmetro.huepower.AppTestBase;
import com.fenmetro.huepower.R;
import com.fenmetro.huepower.adapters.LightSelectorAdapter;
import com.fenmetro.huesdk.data.light.LightData;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.bridge.AppStart;

public class SnapshotCreateActivityTest extends AppTestBase {

    /**
     * Kept so a test can restart the main screen and follow the activities it starts.
     */
    private ActivityController<? extends Activity> mainController;
    /**
     * Kept so the creation screen can be recreated in the middle of a test.
     */
    private ActivityController<? extends Activity> screenController;
    private Activity main;
    private SnapshotCreateActivity screen;
    /**
     * The creation screen's light list; it is reassigned when the edit screen opens.
     */
    private RecyclerView list;

    /** Taps the main screen's floating button on the given tab and waits for the light list it opens. */
    private void openFromTab(int tab) throws Exception {
        connectBridge();
        mainController = AppStart.launch(new Intent(application, MainActivity.class));
        main = mainController.get();
        ((MainActivity) main).getBottomNavigation().setCurrentItem(tab);
        // Tab 1 leads to the groups list and tab 2 to the snapshots list, going by which list each
        // test checks afterwards.
        main.findViewById(R.id.floating_action_button).performClick();
        screenController = AppStart.followStartedActivity(application, mainController);
        screen = (SnapshotCreateActivity) screenController.get();
        list = (RecyclerView) screen.findViewById(R.id.recyclerSelectedLights);
        // The adapter may not be attached yet when the activity is returned, so this waits before
        // the rows are counted.
        waitUntil("the light list is set up", () -> list.getAdapter() != null);
        assertEquals("every light is offered at once", 3, list.getAdapter().getItemCount());
    }

    /** Whether the main screen's list (groups or snapshots) shows name in its row at position. */
    private boolean listed(int listId, int position, int nameId, String name) {
        // A row that is not laid out yet gives null and so false, which lets waitUntil keep
        // polling instead of failing on a null pointer.
        RecyclerView.ViewHolder row = ((RecyclerView) main.findViewById(listId)).findViewHolderForAdapterPosition(position);
        return row != null && name.equals(((TextView) row.itemView.findViewById(nameId)).getText().toString());
    }

    private void tapLight(String name) throws Exception {
        // Steps first so the rows are bound; an unbound position would make
        // findViewHolderForAdapterPosition return null and the name check below throw.
        AppStart.step();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            if (name.equals(((TextView) row.itemView.findViewById(R.id.lightName)).getText().toString())) {
                row.itemView.performClick();
                return;
            }
        }
        // Reached only when no row carries the name, so an absent or misspelt light fails with a
        // clear message.
        throw new AssertionError(name + " is not listed");
    }

    private Dialog nameDialog() {
        // The naming dialog is found through its fragment tag, so a fragment recreated along with
        // the activity is found the same way.
        return ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("snc")).getDialog();
    }

    /** Taps save and names the result in the dialog it opens; returns the dialog. */
    private AlertDialog saveAs(String name) throws Exception {
        // This step lets the toolbar menu fill so that item id 1, the save action, can be invoked;
        // the second step lets the naming dialog fragment attach before nameDialog looks it up.
        AppStart.step();
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(1, 0);
        AppStart.step();
        return name(nameDialog(), name);
    }

    /**
     * Fills the name field and presses the positive button, then returns the dialog so a caller
     * can check whether it stayed open, as it does for an empty name.
     */
    private static AlertDialog name(Dialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.etNameInput)).setText(name);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return (AlertDialog) dialog;
    }

    @Test
    public void createsANamedGroupOfTheChosenLights() throws Exception {
        openFromTab(1);
        tapLight("Living room");
        tapLight("Desk");
        // An empty name leaves the dialog showing, so the same dialog is reused below for the real
        // name.
        AlertDialog dialog = saveAs("");
        assertTrue("an empty name is refused", dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.etNameInput)).setText("Den, the room behind the kitchen door");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Size 1 here, and id 1 below, rely on no group existing on the bridge before this save.
        waitUntil("the bridge has the group", () -> bridgeState("groups").getAsJsonObject().size() == 1);
        JsonObject group = bridgeState("groups/1").getAsJsonObject();
        // The 37-character name is cut to its first 32 characters: "Den, the room behind the
        // kitchen" ends at character 32, so " door" is dropped.
        assertEquals("the first 32 characters", "Den, the room behind the kitchen", group.get("name").getAsString());
        // Living room and Desk are light ids 1 and 2 on the bridge.
        assertEquals("[\"1\",\"2\"]", group.get("lights").toString());
        assertTrue(screen.isFinishing());
        // The new group is expected at row 1 of the groups list; listed returns false until that
        // row is bound.
        waitUntil("the groups tab lists it", () -> listed(R.id.groupsRecycle, 1, R.id.groupName, group.get("name").getAsString()));
    }

    @Test
    public void theNameDialogStillSavesTheChosenLightsAfterTheScreenIsRecreated() throws Exception {
        openFromTab(1);
        tapLight("Living room");
        tapLight("Desk");
        // The empty name keeps the dialog open across the recreation below.
        saveAs("");
        // Recreation throws away the activity's views, while the dialog fragment comes back under
        // the same tag; the saved group must still hold both chosen lights.
        screen = (SnapshotCreateActivity) screenController.recreate().get();
        // Lets the restored dialog show before it is filled in.
        AppStart.step();
        name(nameDialog(), "Den");
        waitUntil("the bridge has the group", () -> bridgeState("groups").getAsJsonObject().size() == 1);
        assertEquals("[\"1\",\"2\"]", bridgeState("groups/1").getAsJsonObject().get("lights").toString());
        assertTrue(screen.isFinishing());
    }

    /** Names of the lights the edit screen lists as ticked, in list order. */
    private List<String> ticked() {
        List<String> names = new ArrayList<>();
        // The adapter can still be null on a freshly opened edit screen; an empty list then keeps
        // the polling loop below running instead of throwing.
        if (list.getAdapter() != null) {
            for (LightData light : ((LightSelectorAdapter) list.getAdapter()).getSelectedLights()) {
                names.add(light.getName());
            }
        }
        return names;
    }

    @Test
    public void createsASnapshotOfTheChosenLightsAndEditsIt() throws Exception {
        openFromTab(2);
        tapLight("Living room");
        tapLight("Desk");
        saveAs("Evening").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the bridge has the scene", () -> bridgeState("scenes").getAsJsonObject().size() == 1);
        // The bridge chooses the scene's id, so the single entry is read without knowing its key.
        JsonElement scene = bridgeState("scenes").getAsJsonObject().entrySet().iterator().next().getValue();
        assertEquals("Evening", scene.getAsJsonObject().get("name").getAsString());
        assertEquals("[\"1\",\"2\"]", scene.getAsJsonObject().get("lights").toString());
        assertTrue(screen.isFinishing());
        // Row 0 of the snapshots list, since this is the only snapshot.
        waitUntil("the snapshots tab lists it", () -> listed(R.id.snapshotsRecycle, 0, R.id.snapshot_name, "Evening"));

        // Tapping it recalls it, which updates the cache at once, and opens the edit screen. There
        // the snapshot's lights are ticked while the clock stands still, so before the next
        // periodic cache refresh.
        mainController.restart().resume();
        // A one-element array lets the listener lambda count, because a plain local would have to
        // be effectively final; the listener is added after the restart, so earlier updates are
        // not counted.
        int[] updates = {0};
        application.getSdk().addCacheUpdateListener(() -> updates[0]++);
        ((RecyclerView) main.findViewById(R.id.snapshotsRecycle)).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Ensures the recall has reached the cache before the edit screen's ticks are inspected.
        waitUntil("the recall has updated the cache", () -> updates[0] > 0);
        screen = (SnapshotCreateActivity) AppStart.followStartedActivity(application, mainController).get();
        list = (RecyclerView) screen.findViewById(R.id.recyclerSelectedLights);
        // Polls for up to 10 seconds of wall time, idling the main looper and sleeping 100 ms
        // between checks; once the deadline passes, the assertion fails and reports the current
        // ticks.
        long end = System.currentTimeMillis() + 10000;
        // Order matters: ticked returns list order, so Living room must come before Desk.
        while (!Arrays.asList("Living room", "Desk").equals(ticked())) {
            assertTrue("Living room and Desk are ticked, not " + ticked(), System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
