/*
 * Checks that a bridge whose stored address no longer answers is found again. The test points the
 * cached bridge at an address where nothing listens and refreshes once, so the search can correct
 * the stored IP to the bridge's real one. It then refreshes again and waits until the cache
 * manager lists an active bridge.
 */
package com.fenmetro.huesdk.jobs;

import com.fenmetro.huepower.AppTestBase;
import com.fenmetro.huesdk.HueSDK;
import com.fenmetro.huesdk.cache.HueCache;
import com.fenmetro.huesdk.data.bridge.BridgeData;

import org.junit.Test;

public class BridgePingJobTest extends AppTestBase {

    @Test
    public void aBridgeThatNoLongerAnswersAtItsAddressIsFoundAgainByTheSearch() throws Exception {
        final HueSDK sdk = connectBridge();
        final HueCache cache = HueSDK.getMemCache().getCache();
        // As if the bridge had been given another address: nothing answers at the stored one.
        BridgeData saved = cache.getBridges().get(0);
        saved.setIpAddress("127.0.0.250");
        cache.saveBridge(saved);

        sdk.refreshActiveBridgeList();
        waitUntil("the stored address is corrected", () -> bridge.getIp().equals(cache.getBridges().get(0).getIpAddress()));
        sdk.refreshActiveBridgeList();
        waitUntil("the bridge is active again", () -> !sdk.getCacheManager().getActiveBridges().isEmpty());
    }
}
