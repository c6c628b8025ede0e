/*
 * Runs an automatic search against a connected bridge and opens the rename list once Manage is
 * enabled. It then renames the found light through its dialog and waits until both the row and the
 * bridge's light 4 carry the new name.
 */
package com.fenmetro.huepower.fragments;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fenmetro.huepower.AppTestBase;
import com.fenmetro.huepower.R;
import com.fenmetro.huepower.activities.search.AutomaticSearchActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.bridge.AppStart;

/** Renaming the lights a light search found, in the list the search screen shows afterwards. */
public class LightRenameFragmentTest extends AppTestBase {

    /**
     * Assigned inside the wait below, because the rename list exists only after Manage is clicked;
     * name() relies on it having been set.
     */
    private RecyclerView list;

    private TextView name() {
        // Looks the row up again on each call, so it reads whichever holder is currently bound at
        // position 0.
        return (TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.deviceName);
    }

    @Test
    public void renamingAFoundLightRenamesItsRowAndTheBridgeLight() throws Exception {
        connectBridge();
        Activity search = AppStart.launch(new Intent(application, AutomaticSearchActivity.class)).get();
        waitUntil("the search finds a light", () -> search.findViewById(R.id.btnManage).isEnabled());
        search.findViewById(R.id.btnManage).performClick();
        waitUntil("the found light is listed", () -> {
            list = (RecyclerView) search.findViewById(R.id.light_rename_recycler);
            return list != null && list.findViewHolderForAdapterPosition(0) != null;
        });
        assertEquals("Bedside", name().getText().toString());
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.deviceStateIcon).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).setText("Nightstand");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Both checks sit in one wait because the row and the bridge are updated separately.
        waitUntil("the row and the bridge have the new name", () -> "Nightstand".contentEquals(name().getText())
                && "Nightstand".equals(bridgeState("lights/4").getAsJsonObject().get("name").getAsString()));
    }
}
