/*
 * Tests the snapshots tab, opened as tab 2 of MainActivity, against a bridge holding one scene
 * that openSnapshotsTab posts with app data marking it public. Each test acts on the row at
 * position 0 and polls the bridge's scenes or lights with waitUntil. openSnapshotsTab sets screen
 * and list, which every helper reads, so it runs first.
 */
package com.fenmetro.huepower.fragments.toplevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenmetro.huepower.AppTestBase;
import com.fenmetro.huepower.R;
import com.fenmetro.huepower.activities.MainActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.bridge.AppStart;

public class SnapshotsFragmentTest extends AppTestBase {

    /**
     * The scene id that the rename test reads back; it must be the id the bridge gives the scene
     * posted in openSnapshotsTab.
     */
    private static final String SCENE = "standin00000001";

    private MainActivity screen;
    private RecyclerView list;

    /**
     * Puts the app's public snapshot "Evening" (Living room on at 50, Desk off) on the stand-in and
     * opens the snapshots tab once it shows.
     */
    private void openSnapshotsTab() throws Exception {
        connectBridge();
        // The appdata block is what the rename test later checks stays unchanged.
        bridgeRequest("POST", "scenes", "{\"name\":\"Evening\",\"lights\":[\"1\",\"2\"],"
                + "\"appdata\":{\"data\":\"HuePowerPublic\",\"version\":1},"
                + "\"lightstates\":{\"1\":{\"on\":true,\"bri\":50},\"2\":{\"on\":false}}}");
        screen = (MainActivity) AppStart.launch(new Intent(application, MainActivity.class)).get();
        screen.getBottomNavigation().setCurrentItem(2);
        list = (RecyclerView) screen.findViewById(R.id.snapshotsRecycle);
        // Two adapter items are expected: the snapshot at position 0 and one more item. The name
        // check also waits for the row to be bound.
        waitUntil("the snapshot shows", () -> list.getAdapter().getItemCount() == 2 && row() != null
                && "Evening".equals(name()));
    }

    private String name() {
        return ((TextView) row().itemView.findViewById(R.id.snapshot_name)).getText().toString();
    }

    private RecyclerView.ViewHolder row() {
        return list.findViewHolderForAdapterPosition(0);
    }

    private JsonObject light(int id) throws Exception {
        return bridgeState("lights/" + id).getAsJsonObject().getAsJsonObject("state");
    }

    /** Long-presses the snapshot's row and picks an entry of the sheet (0 rename, 2 delete). */
    private void chooseFromSheet(int item) throws Exception {
        row().itemView.performLongClick();
        AppStart.step();
        RecyclerView sheet = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view);
        sheet.findViewHolderForAdapterPosition(item).itemView.performClick();
        AppStart.step();
    }

    @Test
    public void recallingASnapshotAppliesItsLightStates() throws Exception {
        openSnapshotsTab();
        // The recall button applies the stored states: Living room to bri 50 and Desk off.
        row().itemView.findViewById(R.id.snapshot_recall).performClick();
        waitUntil("the living room is at the snapshot's brightness", () -> light(1).get("bri").getAsInt() == 50);
        assertFalse(light(2).get("on").getAsBoolean());
    }

    @Test
    public void tappingALitSnapshotSwitchesItsLightsOff() throws Exception {
        openSnapshotsTab();
        waitUntil("the snapshot shows as lit", () -> row() != null
                && row().itemView.findViewById(R.id.snapshot_recall).getVisibility() == View.VISIBLE);
        // The icon is tapped only once the recall button shows, which is how the row marks the
        // snapshot as lit.
        row().itemView.findViewById(R.id.snapshotImage).performClick();
        waitUntil("the living room is off", () -> !light(1).get("on").getAsBoolean());
        // Each light gets its own off command, so the desk may follow a moment later.
        waitUntil("the desk is off", () -> !light(2).get("on").getAsBoolean());
    }

    @Test
    public void renamingASnapshotRenamesItsScene() throws Exception {
        openSnapshotsTab();
        chooseFromSheet(0);
        // The dialog is found by the same tag, snc, as the group rename dialog, and its Dialog
        // holds the name field.
        Dialog dialog = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("snc")).getDialog();
        EditText name = (EditText) dialog.findViewById(R.id.etNameInput);
        // Unlike the group dialog, the name is checked at once without waiting.
        assertEquals("Evening", name.getText().toString());
        name.setText("Night");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Two positive presses were made: the first accepts the name, and the second confirms the
        // dialog's next step without changes.
        waitUntil("the scene has the new name", () -> bridgeState("scenes/" + SCENE).getAsJsonObject()
                .get("name").getAsString().equals("Night"));
        // Renaming must keep the appdata value that marks the scene public.
        assertEquals("still public", "HuePowerPublic", bridgeState("scenes/" + SCENE).getAsJsonObject()
                .getAsJsonObject("appdata").get("data").getAsString());
        waitUntil("the tab shows the new name", () -> row() != null && name().equals("Night"));
    }

    @Test
    public void deletingASnapshotDeletesItsScene() throws Exception {
        openSnapshotsTab();
        chooseFromSheet(2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting the only scene must leave the bridge with none.
        waitUntil("the bridge has no scenes", () -> bridgeState("scenes").getAsJsonObject().size() == 0);
        // With no snapshots left, the tab must show its empty screen view.
        waitUntil("the tab shows its empty screen", () -> screen.findViewById(R.id.snapshots_empty_screen).isShown());
    }
}
