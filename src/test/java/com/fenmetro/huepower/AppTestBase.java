package com.fenmetro.huepower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;

import com.evernote.android.job.JobManager;
import com.fenmetro.huesdk.HueSDK;
import com.fenmetro.huesdk.OnRegisterOnBridgeListener;
import com.fenmetro.huesdk.data.bridge.BridgeData;
import com.fenmetro.huesdk.utils.BridgeDiscoveryTools;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import standin.bridge.AppStart;
import standin.bridge.BridgeStandIn;

/**
 * Runs each test against a fresh bridge stand-in on a loopback address (the system property
 * standin.ip, 127.0.0.1 by default) with the app's discovery settings pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected BridgeStandIn bridge;
    protected HUEApplication application;

    @Before
    public void startBridge() throws Exception {
        String ip = System.getProperty("standin.ip", "127.0.0.1");
        System.setProperty("huesdk.nupnp.url", "http://" + ip + "/");
        System.setProperty("huesdk.ssdp.address", ip);
        bridge = new BridgeStandIn(ip).start();
        application = (HUEApplication) RuntimeEnvironment.getApplication();
        // Robolectric builds an application and a job manager per test; the process-wide ones of
        // an earlier test would outlive their files.
        setStatic(HUEApplication.class, "mInstance", application);
        setStatic(JobManager.class, "instance", null);
        AppStart.connectWifi(application);
    }

    @After
    public void stopBridge() {
        bridge.stop();
    }

    /** Registers on the stand-in through the SDK and waits until the bridge is active and its lights are cached. */
    protected HueSDK connectBridge() throws Exception {
        final HueSDK sdk = application.getSdk();
        BridgeData data = BridgeDiscoveryTools.loadBridgeData(bridge.getIp());
        bridge.pressLinkButton();
        sdk.registerOnBridge(data, 10000, new OnRegisterOnBridgeListener() {
            @Override
            public void onRegistered(String username) {
                sdk.refreshActiveBridgeList();
            }

            @Override
            public void onAuthenticationRequired() {
            }

            @Override
            public void onError() {
            }
        });
        waitUntil("the bridge's lights are cached and its syncs done", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return !sdk.getCacheManager().getActiveBridges().isEmpty()
                        && !sdk.getCacheManager().getAvailableLights().toBlocking().first().isEmpty()
                        && !HueSDK.getMemCache().getCommandQueue().isCommandRunning();
            }
        });
        return sdk;
    }

    /**
     * A user takes a few seconds to type an address or reach the link button: the ping and cache
     * refresh that the search screen began at its start are over by then, so no update of theirs
     * arrives after registering, before the new bridge's lights are synced.
     */
    protected static void pauseAsAUserWould() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            AppStart.step();
        }
    }

    /** Opens the screen and closes it; the SDK then holds no more cache listeners than before. */
    protected void assertClosingStopsFollowingTheCache(Class<? extends Activity> screen) throws Exception {
        connectBridge();
        int listeners = HueSDK.getMemCache().getCacheUpdateListeners().size();
        ActivityController<? extends Activity> opened = AppStart.launch(new Intent(application, screen));
        AppStart.step();
        opened.pause().stop().destroy();
        assertEquals(listeners, HueSDK.getMemCache().getCacheUpdateListeners().size());
    }

    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            AppStart.step();
        }
    }

    /** Reads the stand-in's state at path (e.g. "lights/1") with the username the app registered. */
    protected JsonElement bridgeState(String path) throws Exception {
        String username = application.getSdk().getCacheManager().getActiveBridges().get(0).getUsername();
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://" + bridge.getIp() + "/api/" + username + "/" + path).openConnection();
        try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader);
        }
    }

    /** Sends a request to the stand-in at path with the app's username, e.g. ("POST", "groups", json). */
    protected JsonElement bridgeRequest(String method, String path, String body) throws Exception {
        String username = application.getSdk().getCacheManager().getActiveBridges().get(0).getUsername();
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://" + bridge.getIp() + "/api/" + username + "/" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
