/*
 * Tests the manual light search, where serial numbers are typed into a list and then searched for.
 * The first test reaches the search through the chooser and checks that Add enables only at six
 * characters. It then waits for the search to replace the serial in row 0 with the found light's
 * name, which is also read back from the bridge. The second test fills the list with ten serials
 * and checks that the input stays locked until a row is removed.
 */
package com.fenmetro.huepower.activities.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.fenmetro.huepower.AppTestBase;
import com.fenmetro.huepower.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import standin.bridge.AppStart;

public class ManualSearchActivityTest extends AppTestBase {

    private static String rowName(RecyclerView list, int position) {
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        // Returns null while the position has no laid-out holder, so waitUntil keeps polling
        // instead of failing.
        return row == null ? null : ((TextView) row.itemView.findViewById(R.id.deviceName)).getText().toString();
    }

    @Test
    public void addingASerialFromTheChooserBringsInThatLight() throws Exception {
        connectBridge();
        ActivityController<? extends Activity> chooser = AppStart.launch(new Intent(application, SearchChooserActivity.class));
        chooser.get().findViewById(R.id.btn_search_manual).performClick();
        Activity search = AppStart.followStartedActivity(application, chooser).get();
        EditText serial = (EditText) search.findViewById(R.id.etSerial);
        serial.setText("A1B2C");
        assertFalse(search.findViewById(R.id.btnAddSerial).isEnabled());
        serial.setText("A1B2C3");
        assertTrue(search.findViewById(R.id.btnAddSerial).isEnabled());
        search.findViewById(R.id.btnAddSerial).performClick();
        AppStart.step();
        RecyclerView list = (RecyclerView) search.findViewById(R.id.manual_recycler_view);
        assertEquals("A1B2C3", rowName(list, 0));

        search.findViewById(R.id.manual_search_button).performClick();
        // The row that showed the typed serial is expected to show the light's name once the
        // search finds it.
        waitUntil("the found light is listed", () -> "Bedside".equals(rowName(list, 0)));
        assertEquals("Bedside", bridgeState("lights/4").getAsJsonObject().get("name").getAsString());
    }

    @Test
    public void tenSerialsFillTheListUntilOneIsRemoved() throws Exception {
        Activity search = AppStart.launch(new Intent(application, ManualSearchActivity.class)).get();
        EditText serial = (EditText) search.findViewById(R.id.etSerial);
        RecyclerView list = (RecyclerView) search.findViewById(R.id.manual_recycler_view);
        for (int i = 0; i < 10; i++) {
            // Each serial, SERIA0 to SERIA9, is six characters long, the length the first test
            // shows Add needs.
            serial.setText("SERIA" + i);
            search.findViewById(R.id.btnAddSerial).performClick();
            AppStart.step();
        }
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals("SERIA1", rowName(list, 1));
        assertFalse(serial.isEnabled());
        // Tapping row 0's state icon removes SERIA0, so SERIA1 moves up to position 0 and the
        // input opens again.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.deviceStateIcon).performClick();
        AppStart.step();
        assertTrue(serial.isEnabled());
        assertEquals("SERIA1", rowName(list, 0));
    }
}
