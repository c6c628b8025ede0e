/*
 * Tests the settings tab, opened as tab 4 of MainActivity, by clicking rows by adapter position.
 * Row 0 opens bridge search, 1 renames the bridge, 2 asks for automatic or manual search, 3 shows
 * licences, 4 toggles the stored colour temperature setting and 5 opens About. Started activities
 * are read one per call from the application's queue of started intents, and dialogs from the
 * latest shown dialog, so each check must follow its click in order.
 */
package com.fenmetro.huepower.fragments.toplevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fenmetro.huepower.AppTestBase;
import com.fenmetro.huepower.R;
import com.fenmetro.huepower.activities.AboutActivity;
import com.fenmetro.huepower.activities.MainActivity;
import com.fenmetro.huepower.activities.search.AutomaticSearchActivity;
import com.fenmetro.huepower.activities.search.BridgeSearchActivity;
import com.fenmetro.huepower.activities.search.ManualSearchActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.bridge.AppStart;

public class SettingsFragmentTest extends AppTestBase {

    private MainActivity screen;

    private void openSettingsTab() throws Exception {
        connectBridge();
        screen = (MainActivity) AppStart.launch(new Intent(application, MainActivity.class)).get();
        screen.getBottomNavigation().setCurrentItem(4);
        // Lets the tab switch settle before any row is read.
        AppStart.step();
    }

    private View row(int position) {
        // Throws if the position has no bound view holder.
        return ((RecyclerView) screen.findViewById(R.id.settingsRecycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Searches depth-first for the first EditText under a view and returns null if there is none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private String startedActivity() {
        // Each call takes the next intent off the queue, so it pairs with the click just before
        // it.
        return shadowOf(application).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void renamingTheBridgeChangesItsNameOnTheBridgeAndKeepsItConnected() throws Exception {
        openSettingsTab();
        row(1).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The field is found by walking the dialog's decor view.
        EditText name = editText(dialog.getWindow().getDecorView());
        // The dialog offers the bridge's name without the " (ip)" its description adds.
        assertEquals(bridgeState("config").getAsJsonObject().get("name").getAsString(), name.getText().toString());
        name.setText("Attic");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the bridge is renamed", () -> "Attic".equals(bridgeState("config").getAsJsonObject().get("name").getAsString()));
        // The cached active bridge keeps the same IP after the rename, which is how the test
        // checks the app stays connected.
        assertEquals(bridge.getIp(), application.getSdk().getCacheManager().getActiveBridges().get(0).getIpAddress());
        row(1).performClick();
        // Reopening the dialog must offer the new name.
        assertEquals("Attic", editText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).getText().toString());
    }

    @Test
    public void theColourTemperatureRowTogglesTheStoredSetting() throws Exception {
        openSettingsTab();
        CheckBox box = (CheckBox) row(4).findViewById(R.id.settings_checkbox);
        assertFalse(box.isChecked());
        row(4).performClick();
        assertTrue(box.isChecked());
        // Each default is the opposite of the expected value, so a missing key fails the check.
        assertTrue(application.getDefaultSharedPreferences().getBoolean("show_ct_value", false));
        box.performClick();
        assertFalse(application.getDefaultSharedPreferences().getBoolean("show_ct_value", true));
    }

    @Test
    public void theOtherRowsOpenTheirScreensAndDialogs() throws Exception {
        openSettingsTab();
        row(0).performClick();
        assertEquals(BridgeSearchActivity.class.getName(), startedActivity());
        row(2).performClick();
        AlertDialog search = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button picks automatic search; the negative button, used next, picks
        // manual.
        search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.step();
        assertEquals(AutomaticSearchActivity.class.getName(), startedActivity());
        row(2).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets the manual search screen start before its intent is read.
        AppStart.step();
        assertEquals(ManualSearchActivity.class.getName(), startedActivity());
        row(3).performClick();
        Dialog licences = ShadowDialog.getLatestDialog();
        // A dialog other than the search one must show, so row 3 opened its own.
        assertTrue(licences != search && licences.isShowing());
        row(5).performClick();
        assertEquals(AboutActivity.class.getName(), startedActivity());
    }
}
