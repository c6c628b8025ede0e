/*
 * Exercises the Quick Settings tile that switches every light at once. The tests cover its state
 * and label with a bridge connected, its state after a click, the brightness it restores to lights
 * left almost fully dimmed, and its unavailable state with no bridge. Each test builds the service
 * through Robolectric and calls onStartListening before reading or clicking the tile, then polls
 * the bridge until the change arrives.
 */
package com.fenmetro.huepower.services;

import static org.junit.Assert.assertEquals;

import android.service.quicksettings.Tile;

import com.fenmetro.huepower.AppTestBase;
import com.fenmetro.huepower.R;
import com.fenmetro.huesdk.HueSDK;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AllLightsTileServiceTest extends AppTestBase {

    /**
     * For example, light(2) reads lights/2 from the bridge and returns its "state" object.
     */
    private JsonObject light(int id) throws Exception {
        return bridgeState("lights/" + id).getAsJsonObject().getAsJsonObject("state");
    }

    @Test
    public void clickingTheTileSwitchesAllLightsOffAndTheTileFollows() throws Exception {
        connectBridge();
        AllLightsTileService service = Robolectric.buildService(AllLightsTileService.class).create().get();
        service.onStartListening();
        final Tile tile = service.getQsTile();
        // The test expects the connected bridge's lights to start on, which makes the tile active
        // with the active label.
        assertEquals(Tile.STATE_ACTIVE, tile.getState());
        assertEquals(application.getString(R.string.qs_tile_active), tile.getLabel());
        service.onClick();
        waitUntil("the lights are off", () -> !light(1).get("on").getAsBoolean() && !light(2).get("on").getAsBoolean());
        // The tile reference taken before the click is the one polled here, so the service has to
        // update that same object.
        waitUntil("the tile shows them off", () -> tile.getState() == Tile.STATE_INACTIVE);
    }

    @Test
    public void lightsDimmedToAlmostNothingComeBackAtAQuarter() throws Exception {
        final HueSDK sdk = connectBridge();
        // Brightness drops to 1 while the lights are still on, because the bridge refuses changes
        // to a light that is off; only then are they switched off.
        bridgeRequest("PUT", "groups/0/action", "{\"bri\":1}");
        bridgeRequest("PUT", "groups/0/action", "{\"on\":false}");
        // Both changes went straight to the bridge, so the SDK's list is refreshed and the cache
        // is polled until it sees no light on.
        sdk.refreshActiveBridgeList();
        waitUntil("the cache has the lights off", () -> !sdk.getCacheManager().getAllLightsGroup().isAnyOn());
        AllLightsTileService service = Robolectric.buildService(AllLightsTileService.class).create().get();
        service.onStartListening();
        service.onClick();
        waitUntil("the lights are on", () -> light(1).get("on").getAsBoolean());
        // A quarter of full brightness is 0.25 × 255 = 63.75, which rounds to 64, and values from
        // 63 to 65 pass.
        assertEquals(64, light(2).get("bri").getAsInt(), 1);
    }

    @Test
    public void withoutABridgeTheTileIsUnavailable() {
        // There is no connectBridge call here, so the SDK has no bridge when the tile starts
        // listening.
        AllLightsTileService service = Robolectric.buildService(AllLightsTileService.class).create().get();
        service.onStartListening();
        assertEquals(Tile.STATE_UNAVAILABLE, service.getQsTile().getState());
    }
}
