/*
 * Renames a snapshot, sets its public or private flag, and can also rewrite the light list of its
 * scene on each supported bridge. onPreExecute updates the cache and, when updateLights is set,
 * groups the snapshot's light ids by bridge serial into lightsByBridge. executeOnBridge reads that
 * map to build the light list sent with each scene update, so onPreExecute must run first whenever
 * lights are updated. The second constructor fetches the snapshot from the cache by id and
 * delegates to the first.
 */
package com.fenmetro.huesdk.command.scenes;

import android.support.v4.util.ArrayMap;

import com.fenmetro.huesdk.MemCache;
import com.fenmetro.huesdk.data.bridge.BridgeData;
import com.fenmetro.huesdk.data.bridge.BridgeResponse;
import com.fenmetro.huesdk.data.light.LightData;
import com.fenmetro.huesdk.data.snapshot.SceneAppData;
import com.fenmetro.huesdk.data.snapshot.SceneData;
import com.fenmetro.huesdk.data.snapshot.SnapshotData;
import com.fenmetro.huesdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import retrofit2.Response;

public class ModifySnapshotMetadataCommand extends SnapshotControlCommand<List<BridgeResponse>, Void>{
    private final String name;
    private final boolean isPrivate;
    private final boolean updateLights;
    private final CountDownLatch latch;
    /**
     * Filled only in onPreExecute and only when updateLights is true; keys are bridge serials and
     * values are light ids in snapshot order.
     */
    private final Map<String, List<Integer>> lightsByBridge;

    public ModifySnapshotMetadataCommand(MemCache memCache, SnapshotData snapshotData, String newName, boolean isPrivate, boolean updateLights, CountDownLatch latch) {
        super(memCache, snapshotData);
        this.name = newName;
        this.isPrivate = isPrivate;
        this.updateLights = updateLights;
        this.latch = latch;
        this.lightsByBridge = new ArrayMap<>();
    }

    public ModifySnapshotMetadataCommand(MemCache memCache, String snapshotId, String name, boolean isPrivate, boolean updateLights, CountDownLatch latch) {
        this(memCache, memCache.getCache().getSnapshot(snapshotId), name, isPrivate, updateLights, latch);
    }

    @Override
    public boolean onPreExecute() {
        // The cache takes a public flag, hence the inversion of isPrivate.
        memCache.getCache().renameSnapshot(snapshotData.getId(), name, !isPrivate);
        if(updateLights) {
            for(final LightData lightData: snapshotData.getLights()) {
                final String bridgeSerialNumber = lightData.getBridgeSerialNumber();
                final List<Integer> lightIndices;
                // Each bridge gets one list; for example, lights 1 and 4 on bridge A and light 2
                // on bridge B give {A: [1, 4], B: [2]}.
                if(lightsByBridge.containsKey(bridgeSerialNumber)) {
                    lightIndices = lightsByBridge.get(bridgeSerialNumber);
                } else {
                    lightIndices = new ArrayList<>();
                    lightsByBridge.put(bridgeSerialNumber, lightIndices);
                }

                lightIndices.add(lightData.getId());
            }

            // The cached snapshot's lights are refreshed from snapshotData, the same object the
            // grouping above was built from.
            memCache.getCache().updateLightsInSnapshot(snapshotData);
        }
        return this.latch == null;
    }

    @Override
    public List<BridgeResponse> executeOnBridge(BridgeData target) throws Exception {
        final String sceneId = snapshotData.getSceneId(target.getSerialNumber());
        final String[] lightIds;

        if(updateLights) {
            // Ids are converted to strings in grouped order; for example, [1, 4] becomes ["1",
            // "4"].
            final List<Integer> lightIndices = lightsByBridge.get(target.getSerialNumber());
            lightIds = new String[lightIndices.size()];
            for(int i = 0; i < lightIndices.size(); i++) {
                lightIds[i] = String.valueOf(lightIndices.get(i));
            }
        } else {
            // With updateLights off, no light list is built and only the name and app data are
            // prepared for the update.
            lightIds = null;
        }

        final SceneData sceneData = new SceneData(name, lightIds);
        final SceneAppData sceneAppData = new SceneAppData();
        // The tag is chosen from isPrivate here, using the same two values that
        // CreateMissingScenesCommand derives from the snapshot's public flag.
        sceneAppData.setData(isPrivate ? "HuePowerPrivate": "HuePowerPublic");
        sceneAppData.setVersion(1);
        sceneData.setAppData(sceneAppData);
        final Response<List<BridgeResponse>> response =
                Utils.createServiceForBridge(target)
                        .updateScene(target.getUsername(), sceneId, sceneData)
                        .execute();
        // A non-successful HTTP reply becomes null rather than an exception.
        return response.isSuccessful() ? response.body() : null;
    }

    @Override
    public void onResultProcessed(Void result) {
        if(latch != null) {
            latch.countDown();
        }
    }

    @Override
    public Void onCommandResult(Map<String, List<BridgeResponse>> results) {
        return null;
    }
}
