/*
 * Refreshes the cached public scenes of every active bridge. executeOnBridge lists the bridge's
 * scenes, then fetches each public one individually and stamps it with its scene id from the list
 * key; non-public scenes are skipped. onCommandResult hands each bridge's scenes to
 * updateScenesOnBridge, which updates a snapshot for each one. It then deletes that bridge's other
 * public scenes from the cache. A failed list or scene fetch yields null, which is logged and
 * leaves that bridge's cache as it was. onResultProcessed ends with a latch count-down or a
 * notifyCacheUpdate call.
 */
package com.fenmetro.huesdk.command.sync;

import com.fenmetro.huesdk.MemCache;
import com.fenmetro.huesdk.command.HueCommand;
import com.fenmetro.huesdk.data.bridge.BridgeData;
import com.fenmetro.huesdk.data.snapshot.SceneData;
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

public class SyncSnapshotsCommand implements HueCommand<List<SceneData>, Void> {

    private static final Logger logger = Logger.create(SyncSnapshotsCommand.class);

    private final MemCache memCache;
    /**
     * When non-null, a finished run counts this down instead of calling notifyCacheUpdate.
     */
    private final CountDownLatch latch;

    public SyncSnapshotsCommand(MemCache memCache, CountDownLatch latch) {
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
    public List<SceneData> executeOnBridge(BridgeData bridge) throws Exception {
        logger.debug("Refreshing scenes from bridge %s", bridge.getSerialNumber());

        BridgeCommunicationService bridgeCommunicationService = Utils.createServiceForBridge(bridge);

        Response<Map<String, SceneData>> loadScenes = bridgeCommunicationService.getScenes(bridge.getUsername()).execute();

        if (!loadScenes.isSuccessful()) {
            // A failed list request returns null; updateScenesOnBridge then logs an error and
            // leaves this bridge's cached scenes alone.
            return null;
        }

        List<SceneData> result = new ArrayList<>();
        Set<String> sceneIds = loadScenes.body().keySet();
        for (String sceneId : sceneIds) {
            SceneData sceneData = loadScenes.body().get(sceneId);
            // The list entry is used only to test isPublic; the data that gets stored comes from
            // the separate per-scene fetch below.
            if (sceneData.isPublic()) {
                Response<SceneData> sceneInfo = bridgeCommunicationService.getScene(bridge.getUsername(), sceneId).execute();
                // A public scene whose fetch fails ends the refresh of this bridge, so the cache
                // for this bridge is left as it is.
                if (!sceneInfo.isSuccessful()) {
                    return null;
                }
                SceneData scene = sceneInfo.body();

                // The id comes from the list key, so sceneIdsOnBridge later holds the same ids the
                // bridge listed, e.g. key "abc" gives scene id "abc".
                scene.setSceneId(sceneId);
                result.add(scene);
            }
        }

        logger.debug("Found scenes: %d on bridge %s", result.size(), bridge.getSerialNumber());
        return result;
    }

    @Override
    public Void onCommandResult(Map<String, List<SceneData>> results) {
        for (Map.Entry<String, List<SceneData>> resultEntry : results.entrySet()) {
            String bridgeSerialNumber = resultEntry.getKey();
            List<SceneData> bridgeResult = resultEntry.getValue();
            updateScenesOnBridge(bridgeSerialNumber, bridgeResult);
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

    private void updateScenesOnBridge(String bridgeSerialNumber, List<SceneData> bridgeResult) {
        if (bridgeResult == null) {
            logger.error("There was an error while refreshing scenes on bridge %s", bridgeSerialNumber);
            return;
        }

        // Keep-list of scene ids written in this run; scenes whose fetch was skipped as non-public
        // are not in it.
        List<String> sceneIdsOnBridge = new ArrayList<>();
        for (SceneData bridgeData : bridgeResult) {
            memCache.getCache().updateSnapshotFromSceneData(bridgeSerialNumber, bridgeData);
            sceneIdsOnBridge.add(bridgeData.getSceneId());
        }
        // Runs after every snapshot update, so the scenes just written are excluded from the
        // deletion on this bridge.
        memCache.getCache().deletePublicScenesOnBridgeExcept(bridgeSerialNumber, sceneIdsOnBridge);
    }

    @Override
    public boolean isStatusUpdateCommand() {
        return true;
    }
}
