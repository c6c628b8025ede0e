/*
 * Checks that a sleep timer started through the SDK becomes a single bridge schedule with a
 * relative time. It also checks that asking for a second timer while the first is running leaves
 * the first one in place. The test gathers every cached light's unique ID, starts a 3725-second
 * timer and waits until the SDK reports it as current. It then asks for a 60-second timer before
 * reading the bridge's schedules.
 */
package com.fenmetro.huesdk.command.schedules;

import static org.junit.Assert.assertEquals;

import com.fenmetro.huepower.AppTestBase;
import com.fenmetro.huesdk.HueSDK;
import com.fenmetro.huesdk.data.light.LightData;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.bridge.AppStart;

public class CreateSleepTimerCommandTest extends AppTestBase {

    @Test
    public void theTimerRunsForTheGivenSecondsAndNoSecondOneStartsWhileItRuns() throws Exception {
        final HueSDK sdk = connectBridge();
        List<String> lights = new ArrayList<>();
        for (LightData light : sdk.getCacheManager().getAvailableLights().toBlocking().first()) {
            lights.add(light.getUniqueId());
        }
        sdk.startSleepTimer(3725, lights, false, null);
        waitUntil("the sleep timer runs", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sdk.getCurrentSleepTimer() != null;
            }
        });
        sdk.startSleepTimer(60, lights, false, null);
        // Ten host steps, each running due jobs and about 100 ms of main-looper and real time,
        // give a second timer the chance to reach the bridge if one were made.
        for (int i = 0; i < 10; i++) {
            AppStart.step();
        }

        JsonObject schedules = bridgeState("schedules").getAsJsonObject();
        assertEquals(1, schedules.size());
        // 3725 s is 1 h 2 min 5 s, which the relative pattern writes as PT01:02:05.
        assertEquals("PT01:02:05", schedules.getAsJsonObject("1").get("localtime").getAsString());
        assertEquals(3725, sdk.getCurrentSleepTimer().duration);
    }
}
