/*
 * Drives the automatic light search against a connected bridge. The first test opens the search
 * from the chooser and waits for the found-light count and its singular wording. It then checks
 * the name and brightness of the bridge's light 4. The second test hands the search activity class
 * to a base-class check about closing the search and the cache.
 */
package com.fenmetro.huepower.activities.search;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.fenmetro.huepower.AppTestBase;
import com.fenmetro.huepower.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import standin.bridge.AppStart;

public class AutomaticSearchActivityTest extends AppTestBase {

    @Test
    public void anAutomaticSearchFromTheChooserBringsInTheNewLight() throws Exception {
        connectBridge();
        ActivityController<? extends Activity> chooser = AppStart.launch(new Intent(application, SearchChooserActivity.class));
        chooser.get().findViewById(R.id.btn_search_automatic).performClick();
        // The search screen is taken from the activity that the chooser's click started rather
        // than launched on its own, so the test covers the path from the chooser to the search.
        Activity search = AppStart.followStartedActivity(application, chooser).get();
        TextView count = (TextView) search.findViewById(R.id.foundLightCount);
        // The count is re-read inside the lambda on each check, because the search finishes after
        // the click returns and an immediate read could still show no lights.
        waitUntil("one light is found", () -> "1".contentEquals(count.getText()));
        assertEquals(application.getString(R.string.lights_found_singular),
                ((TextView) search.findViewById(R.id.foundLightsText)).getText().toString());
        JsonObject bedside = bridgeState("lights/4").getAsJsonObject();
        assertEquals("Bedside", bedside.get("name").getAsString());
        // A found light is set to its default: full brightness (it came in at 200).
        waitUntil("the new light is at full brightness",
                () -> bridgeState("lights/4").getAsJsonObject().getAsJsonObject("state").get("bri").getAsInt() > 200);
    }

    @Test
    public void closingTheSearchStopsItFollowingTheCache() throws Exception {
        assertClosingStopsFollowingTheCache(AutomaticSearchActivity.class);
    }
}
