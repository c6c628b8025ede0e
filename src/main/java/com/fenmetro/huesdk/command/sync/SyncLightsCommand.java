/*
 * Refreshes the cached lights of every active bridge from the light list each bridge reports.
 * executeOnBridge downloads one bridge's lights and stamps each with its numeric id and the
 * bridge's serial number. onCommandResult hands each bridge's list to updateLightsOnBridge, which
 * writes the lights and then deletes that bridge's other cached lights. onResultProcessed ends
 * with a latch count-down or a notifyCacheUpdate call. A failed request yields null, and that
 * bridge's cache stays as it was.
 */
package com.fenmetro.huesdk.command.sync;

import com.fenmetro.huesdk.MemCache;
import com.fenmetro.huesdk.command.HueCommand;
import com.fenmetro.huesdk.data.bridge.BridgeData;
import com.fenmetro.huesdk.data.light.LightData;
import com.fenmetro.huesdk.utils.BridgeCommunicationService;
import com.fenmetro.huesdk.utils.Logger;
import com.fenmetro.huesdk.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import retrofit2.Response;

public class SyncLightsCommand implements HueCommand<List<LightData>, Void> {

    private static final Logger logger = Logger.create(SyncLightsCommand.class);
    private final MemCache memCache;
    /**
     * When non-null, a finished run counts this down instead of calling notifyCacheUpdate; when
     * null, each run notifies directly.
     */
    private final CountDownLatch latch;

    public SyncLightsCommand(MemCache memCache, CountDownLatch latch) {
        this.memCache = memCache;
        this.latch = latch;
    }

    @Override
    public List<BridgeData> getTargets() {
        return Collections.unmodifiableList(memCache.getActiveBridges());
    }

    @Override
    public boolean onPreExecute() {
        return false;
    }

    @Override
    public List<LightData> executeOnBridge(BridgeData bridge) throws Exception {
        logger.debug("Refreshing lights on bridge %s", bridge.getSerialNumber());

        BridgeCommunicationService bridgeCommunicationService = Utils.createServiceForBridge(bridge);
        // execute() makes a blocking call; the reply maps each light id string to its light.
        Response<Map<String, LightData>> loadLights = bridgeCommunicationService.getLights(bridge.getUsername()).execute();

        if (!loadLights.isSuccessful()) {
            logger.error("Error while loading lights on bridge %s", bridge.getBridgeId());
            // Null tells updateLightsOnBridge to skip this bridge, so its cached lights are
            // neither updated nor deleted.
            return null;
        }
        final List<LightData> lightsData = new ArrayList<>();

        Set<Map.Entry<String, LightData>> entries = loadLights.body().entrySet();
        for (Map.Entry<String, LightData> entry : entries) {
            LightData lightData = entry.getValue();
            // The key is the light's id on the bridge, e.g. "7" becomes 7; a non-numeric key
            // throws NumberFormatException.
            lightData.setId(Integer.parseInt(entry.getKey()));
            lightData.setBridgeSerialNumber(bridge.getSerialNumber());

            lightsData.add(lightData);
        }
        return lightsData;
    }

    @Override
    public Void onCommandResult(Map<String, List<LightData>> results) {
        for (Map.Entry<String, List<LightData>> resultEntry : results.entrySet()) {
            String bridgeSerialNumber = resultEntry.getKey();
            List<LightData> bridgeResult = resultEntry.getValue();
            updateLightsOnBridge(bridgeSerialNumber, bridgeResult);
        }
        return null;
    }

    @Override
    public void onResultProcessed(Void processedResult) {
        if (latch != null) {
            latch.countDown();
        } else {
            memCache.notifyCacheUpdate();
        }
    }

    private void updateLightsOnBridge(String bridgeSerialNumber, List<LightData> bridgeResult) {
        if (bridgeResult == null) return;
        // Unlike the groups sync, the keep-list here holds bridge-local numeric ids rather than
        // unique ids, e.g. lights 1 and 3 give {1, 3}.
        int[] handledIds = new int[bridgeResult.size()];
        for (int i = 0, size = bridgeResult.size(); i < size; i++) {
            LightData data = bridgeResult.get(i);
            handledIds[i] = data.getId();
        }

        memCache.getCache().updateLights(bridgeResult, false);
        // Called after updateLights with the ids just written, so only lights on this bridge
        // outside that list are removed.
        memCache.getCache().deleteLightsOnBridgeExcept(bridgeSerialNumber, handledIds);

        logger.debug("Lights refreshed on bridge %s", bridgeSerialNumber);
    }

    @Override
    public boolean isStatusUpdateCommand() {
        return true;
    }
}
