package com.fenmetro.huesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenmetro.huepower.AppTestBase;
import com.fenmetro.huesdk.data.bridge.BridgeData;
import com.fenmetro.huesdk.data.bridge.BridgeSearchResult;
import com.fenmetro.huesdk.utils.BridgeDiscoveryTools;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import standin.bridge.AppStart;

public class HueSDKTest extends AppTestBase {

    @Test
    public void bothDiscoveriesFindTheBridgeAndTheFullSearchReportsItOnceWithItsDescription() throws Exception {
        // toList().toBlocking().single() waits for each search to complete and gathers everything
        // it emitted, so the size checks count every result.
        List<BridgeSearchResult> upnp = BridgeDiscoveryTools.search(BridgeDiscoveryTools.SEARCH_MODE_UPNP).toList().toBlocking().single();
        List<BridgeSearchResult> nupnp = BridgeDiscoveryTools.search(BridgeDiscoveryTools.SEARCH_MODE_NUPNP).toList().toBlocking().single();
        assertEquals(1, upnp.size());
        assertEquals(bridge.getIp(), upnp.get(0).ipAddress);
        assertEquals(1, nupnp.size());
        assertEquals(bridge.getIp(), nupnp.get(0).ipAddress);

        // The app searches with the full mode (8): both discoveries, one result per bridge.
        List<BridgeData> found = application.getSdk().searchBridges(BridgeDiscoveryTools.SEARCH_MODE_FULL).toList().toBlocking().single();
        assertEquals(1, found.size());
        BridgeData data = found.get(0);
        assertEquals(bridge.getSerialNumber(), data.getSerialNumber());
        assertEquals(bridge.getIp(), data.getIpAddress());
        assertEquals("SB001", data.getModelNumber());
        String ip = bridge.getIp();
        assertEquals("Stand-in bridge " + ip.substring(ip.lastIndexOf('.') + 1) + " (" + ip + ")", data.getFriendlyName());
        // Only letter case may differ between the bridge's own id and the one read from its
        // description.
        assertTrue(bridge.getBridgeId().equalsIgnoreCase(data.getBridgeId()));
    }

    @Test
    public void registrationAsksForTheLinkButtonOnceThenRetriesUntilItIsPressed() throws Exception {
        final HueSDK sdk = application.getSdk();
        final Listener listener = new Listener();
        // 20000 lies far beyond the 2000 stepped below, so registration is still retrying when the
        // button is pressed.
        sdk.registerOnBridge(BridgeDiscoveryTools.loadBridgeData(bridge.getIp()), 20000, listener);
        waitUntil("the link button is asked for", () -> listener.authenticationRequired.get() > 0);
        // After two seconds of stepping without the button, no username may have arrived yet.
        stepFor(2000);
        assertNull(listener.username);

        bridge.pressLinkButton();
        // getBridges() is read with single(), so it must emit exactly one list and complete.
        waitUntil("the bridge is saved", () -> !sdk.getCacheManager().getBridges().toBlocking().single().isEmpty());
        BridgeData saved = sdk.getCacheManager().getBridges().toBlocking().single().get(0);
        assertEquals(bridge.getSerialNumber(), saved.getSerialNumber());
        assertEquals(listener.username, saved.getUsername());
        // Despite the retries, the link button was asked for exactly once, and no error was
        // reported along the way.
        assertEquals(1, listener.authenticationRequired.get());
        assertEquals(0, listener.errors.get());
    }

    @Test
    public void registrationGivesUpAtTheDeadline() throws Exception {
        final Listener listener = new Listener();
        application.getSdk().registerOnBridge(BridgeDiscoveryTools.loadBridgeData(bridge.getIp()), 1500, listener);
        // Stepping 3000 ms runs past the 1500 deadline before the button is pressed, so this later
        // press must not lead to a registration.
        stepFor(3000);
        bridge.pressLinkButton();
        stepFor(2000);
        assertEquals(1, listener.authenticationRequired.get());
        assertNull(listener.username);
        assertTrue(application.getSdk().getCacheManager().getBridges().toBlocking().single().isEmpty());
    }

    /**
     * Calls AppStart.step in a busy loop until the given span of wall-clock time has passed; how
     * many steps run depends on how long each one takes.
     */
    private static void stepFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            AppStart.step();
        }
    }

    /**
     * Uses atomic counters and a volatile username so that values written by callbacks on another
     * thread are visible to the test thread.
     */
    private static class Listener implements OnRegisterOnBridgeListener {
        final AtomicInteger authenticationRequired = new AtomicInteger();
        final AtomicInteger errors = new AtomicInteger();
        volatile String username;

        @Override
        public void onRegistered(String userName) {
            username = userName;
        }

        @Override
        public void onAuthenticationRequired() {
            authenticationRequired.incrementAndGet();
        }

        @Override
        public void onError() {
            errors.incrementAndGet();
        }
    }
}
