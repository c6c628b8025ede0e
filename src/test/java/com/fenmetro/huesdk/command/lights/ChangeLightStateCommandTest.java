/*
 * Checks that a combined state command reaches the bridge, and how the SDK's cached lights follow
 * it. The first test sends colour and brightness to a colour lamp and compares the bridge's xy and
 * brightness with the cache. The second sends the same pair to two lights that refuse part of it,
 * and checks that the cache keeps only what the bridge accepted. Lights are found in the cache by
 * name and on the bridge by number through bridgeState.
 */
package com.fenmetro.huesdk.command.lights;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Color;

import com.fenmetro.huepower.AppTestBase;
import com.fenmetro.huesdk.HueSDK;
import com.fenmetro.huesdk.data.StateCommandData;
import com.fenmetro.huesdk.data.light.LightData;
import com.google.gson.JsonObject;

import org.junit.Test;

public class ChangeLightStateCommandTest extends AppTestBase {

    @Test
    public void aNewColourAndBrightnessReachTheBridgeAndStayInTheCache() throws Exception {
        HueSDK sdk = connectBridge();
        StateCommandData.build(sdk).setColor(Color.RED).setBrightness(0.5f)
                .executeForLights(light(sdk, "Living room").getUniqueId());
        // Waiting on the brightness alone is enough, as 0.5 of 255 becomes 128 and both changes
        // travel in the same command.
        waitUntil("the bridge has the new brightness", () -> state(1).get("bri").getAsInt() == 128);

        // Pure red lies outside the LCT007's gamut, so the lamp gets the gamut's red corner.
        JsonObject state = state(1);
        assertEquals("xy", state.get("colormode").getAsString());
        // The 0.001 tolerance allows for rounding in the colour conversion.
        assertEquals(0.675, state.getAsJsonArray("xy").get(0).getAsDouble(), 0.001);
        assertEquals(0.322, state.getAsJsonArray("xy").get(1).getAsDouble(), 0.001);
        LightData cached = light(sdk, "Living room");
        assertEquals(128, cached.getBrightness());
        assertEquals("xy", cached.getColorMode());
        // The cache holds the clipped point the bridge reports, not the coordinates of pure red.
        assertEquals(0.675, cached.getXy()[0], 0.001);
    }

    @Test
    public void whatTheBridgeRefusesRevertsInTheCacheWhileWhatItTookStays() throws Exception {
        final HueSDK sdk = connectBridge();
        LightData desk = light(sdk, "Desk");
        LightData hallway = light(sdk, "Hallway");
        // The white-only Desk refuses a colour and takes the brightness; the Hallway light is off
        // and refuses both.
        StateCommandData.build(sdk).setColor(Color.RED).setBrightness(0.25f)
                .executeForLights(desk.getUniqueId(), hallway.getUniqueId());
        // A quarter of 255 rounds to 64, so seeing it on light 2 (the Desk) shows the command has
        // run.
        waitUntil("the bridge has the new brightness", () -> state(2).get("bri").getAsInt() == 64);
        // The revert follows the bridge's reply, so the cache is polled until Desk's colour mode
        // reads ct again and Hallway's brightness is back at 200.
        waitUntil("the refused changes are reverted", () -> "ct".equals(light(sdk, "Desk").getColorMode())
                && light(sdk, "Hallway").getBrightness() == 200);

        LightData cachedDesk = light(sdk, "Desk");
        assertEquals(64, cachedDesk.getBrightness());
        assertArrayEquals(desk.getXy(), cachedDesk.getXy(), 0f);
        // The bridge keeps no xy member for the white-only Desk.
        assertFalse(state(2).has("xy"));
        LightData cachedHallway = light(sdk, "Hallway");
        assertEquals(hallway.getColorMode(), cachedHallway.getColorMode());
        assertArrayEquals(hallway.getXy(), cachedHallway.getXy(), 0f);
        // On the bridge the Hallway light keeps brightness 200 as well, since it was off and
        // refused the change.
        assertEquals(200, state(3).get("bri").getAsInt());
    }

    private JsonObject state(int light) throws Exception {
        return bridgeState("lights/" + light).getAsJsonObject().getAsJsonObject("state");
    }

    /**
     * Returns the first cached light whose name matches exactly, and fails the test with an
     * AssertionError when none does.
     */
    private static LightData light(HueSDK sdk, String name) {
        for (LightData light : sdk.getCacheManager().getAvailableLights().toBlocking().first()) {
            if (light.getName().equals(name)) {
                return light;
            }
        }
        throw new AssertionError("no cached light " + name);
    }
}
