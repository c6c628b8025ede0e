/*
 * Checks the SDK's command queue against the bridge. One test issues seven commands at once
 * through the SDK: three renames and four state changes. It then polls the bridge until every one
 * has landed. The other test fills the queue directly with ten renames and adds one more after a
 * pause, then checks that the bridge's name for that light follows queue order.
 */
package com.fenmetro.huesdk.command;

import com.fenmetro.huepower.AppTestBase;
import com.fenmetro.huesdk.HueSDK;
import com.fenmetro.huesdk.MemCache;
import com.fenmetro.huesdk.command.lights.ChangeLightNameCommand;
import com.fenmetro.huesdk.data.StateCommandData;
import com.fenmetro.huesdk.data.light.LightData;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.List;

public class CommandQueueTest extends AppTestBase {

    @Test
    public void commandsBeyondFivePerSecondWaitInTheQueueAndAllReachTheBridge() throws Exception {
        HueSDK sdk = connectBridge();
        // Sorted by name: Desk (2), Hallway (3), Living room (1).
        List<LightData> lights = sdk.getCacheManager().getAvailableLights().toBlocking().first();
        // Index 0 is Desk (bridge light 2) and index 2 is Living room (bridge light 1), going by
        // the name order above.
        String desk = lights.get(0).getUniqueId();
        String livingRoom = lights.get(2).getUniqueId();
        sdk.setLightName(desk, "Study");
        sdk.setLightName(lights.get(1).getUniqueId(), "Porch");
        sdk.setLightName(livingRoom, "Lounge");
        // Half brightness reaches the bridge as 128, since 0.5 × 255 = 127.5 rounds up.
        StateCommandData.build(sdk).setBrightness(0.5f).executeForLights(livingRoom);
        StateCommandData.build(sdk).setEffect("colorloop").executeForLights(livingRoom);
        // A colour temperature of 2000 is expected as ct 500 on the bridge, because 1,000,000 /
        // 2000 = 500.
        StateCommandData.build(sdk).setColorTemperature(2000).executeForLights(desk);
        StateCommandData.build(sdk).setAlert("lselect").executeForLights(desk);

        // All seven conditions are tested together, so the wait ends only after the last command
        // has run.
        waitUntil("every change is on the bridge", () -> {
            JsonObject livingRoomState = light(1).getAsJsonObject("state");
            JsonObject deskState = light(2).getAsJsonObject("state");
            return light(1).get("name").getAsString().equals("Lounge")
                    && light(2).get("name").getAsString().equals("Study")
                    && light(3).get("name").getAsString().equals("Porch")
                    && livingRoomState.get("bri").getAsInt() == 128
                    && livingRoomState.get("effect").getAsString().equals("colorloop")
                    && deskState.get("ct").getAsInt() == 500
                    && deskState.get("alert").getAsString().equals("lselect");
        });
    }

    @Test
    public void aCommandArrivingOnceTheWindowFreesWaitsBehindTheQueuedOnes() throws Exception {
        List<LightData> lights = connectBridge().getCacheManager().getAvailableLights().toBlocking().first();
        MemCache memCache = HueSDK.getMemCache();
        // Nine renames of one light plus one of another make ten commands, more than the five the
        // comment below says are still queued.
        for (int i = 0; i < 9; i++) {
            memCache.getCommandQueue().addCommand(new ChangeLightNameCommand(memCache, lights.get(1).getUniqueId(), "Hallway " + i));
        }
        memCache.getCommandQueue().addCommand(new ChangeLightNameCommand(memCache, lights.get(0).getUniqueId(), "Study"));
        // The queue drains only while the main looper runs, so it still holds five commands here.
        Thread.sleep(1100);
        // This targets the same light as the queued "Study" rename; if it jumped ahead, the bridge
        // would end at Study instead of Den.
        memCache.getCommandQueue().addCommand(new ChangeLightNameCommand(memCache, lights.get(0).getUniqueId(), "Den"));
        Thread.sleep(500);

        // The two waits, in this order, show that Study was applied first and then overwritten by
        // Den.
        waitUntil("the queued name is on the bridge", () -> light(2).get("name").getAsString().equals("Study"));
        waitUntil("the later name is on the bridge", () -> light(2).get("name").getAsString().equals("Den"));
    }

    /**
     * Returns the whole light object, so both the name and the "state" member can be read.
     */
    private JsonObject light(int id) throws Exception {
        return bridgeState("lights/" + id).getAsJsonObject();
    }
}
