/*
 * Creates a bridge-side scene for each bridge that holds lights of the snapshot but has no scene
 * id recorded for it, then stores the new scene ids in the cache. The constructor works out the
 * target serials once. getTargets resolves those serials to cached bridges, and executeOnBridge
 * sends each bridge a scene built only from the snapshot lights on that bridge. onCommandResult
 * then walks the per-serial responses to record the returned ids. onResultProcessed counts down
 * the optional latch so a waiting caller can continue once the ids are cached.
 */
package com.fenmetro.huesdk.command.scenes;

import com.fenmetro.huesdk.MemCache;
import com.fenmetro.huesdk.command.HueCommand;
import com.fenmetro.huesdk.command.utils.CommandHelpers;
import com.fenmetro.huesdk.data.bridge.BridgeData;
import com.fenmetro.huesdk.data.bridge.BridgeResponse;
import com.fenmetro.huesdk.data.light.LightData;
import com.fenmetro.huesdk.data.snapshot.SceneAppData;
import com.fenmetro.huesdk.data.snapshot.SceneData;
import com.fenmetro.huesdk.data.snapshot.SnapshotData;
import com.fenmetro.huesdk.utils.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class CreateMissingScenesCommand implements HueCommand<List<BridgeResponse>, Void> {
    private static final Logger logger = Logger.create(CreateMissingScenesCommand.class);
    private final MemCache memCache;
    private final SnapshotData snapshotData;
    private final CountDownLatch latch;
    private final List<String> bridgesToCreateSceneOn;

    public CreateMissingScenesCommand(MemCache memCache, SnapshotData snapshotData, CountDownLatch latch) {
        this.memCache = memCache;
        this.snapshotData = snapshotData;
        this.latch = latch;
        this.bridgesToCreateSceneOn = new ArrayList<>();

        // The set drops duplicate serials, so lights on bridges A, A and B give the set {A, B} and
        // each bridge is considered once.
        final Set<String> requiredSceneBridges = new HashSet<>();
        for(final LightData lightData: snapshotData.getLights()) {
            requiredSceneBridges.add(lightData.getBridgeSerialNumber());
        }

        // Only bridges without a recorded scene id are kept, so a snapshot whose scenes already
        // exist everywhere yields an empty target list.
        for(final String requiredBridgeSerialNumber: requiredSceneBridges) {
            if(snapshotData.getSceneId(requiredBridgeSerialNumber) == null) {
                bridgesToCreateSceneOn.add(requiredBridgeSerialNumber);
            }
        }
    }

    @Override
    public List<BridgeData> getTargets() {
        final List<BridgeData> bridgeData = new ArrayList<>();

        // The list follows the iteration order of the HashSet used in the constructor, not the
        // order of the snapshot's lights.
        for(final String bridgeSerial: bridgesToCreateSceneOn) {
            bridgeData.add(memCache.getCache().getBridgeBySerial(bridgeSerial));
        }

        return bridgeData;
    }

    @Override
    public List<BridgeResponse> executeOnBridge(BridgeData bridgeData) throws Exception {
        logger.debug("Creating scene %s on bridge %s", snapshotData.getName(), bridgeData.getSerialNumber());
        // createData filters the snapshot's lights down to this bridge's serial before the scene
        // is sent.
        return CommandHelpers.createSceneOnBridge(bridgeData, createData(bridgeData.getSerialNumber()));
    }

    @Override
    public Void onCommandResult(Map<String, List<BridgeResponse>> results) {
        for(Map.Entry<String, List<BridgeResponse>> entry: results.entrySet()) {
            processResult(entry.getKey(), entry.getValue());
        }

        return null;
    }

    @Override
    public void onResultProcessed(Void result) {
        // The latch is optional; a null latch means no caller is waiting on this command.
        if(latch != null) {
            latch.countDown();
        }
    }

    private void processResult(String bridgeSerial, List<BridgeResponse> responses) {
        // A null response list stands for a failure on the whole bridge, so it is logged and
        // nothing is cached.
        if(responses == null) {
            logger.error("There was an error while creating scene %s on bridge %s", snapshotData.getName(), bridgeSerial);
            return;
        }

        String sceneId = null;
        // Failed entries are only logged, and the last successful entry carrying "id" wins, so a
        // mix of errors and one id still records the scene.
        for (BridgeResponse response : responses) {
            if (response.isSuccess()) {
                if (response.refersTo("id")) {
                    sceneId = (String) response.getSuccessResult("id");
                }
            } else {
                logger.error("Error while creating scene %s: %s", snapshotData.getName(), response);
            }
        }

        // When no id came back, the snapshot keeps no scene for this bridge, so a later run of
        // this command would target that bridge again.
        if(sceneId != null) {
            memCache.getCache().addSceneToSnapshot(snapshotData.getId(), bridgeSerial, snapshotData.getName(), sceneId, snapshotData.isPublic());
            logger.debug("Scene %s added to snapshot %s", sceneId, snapshotData.getId());
        }
    }

    private SceneData createData(String bridgeSerial) {
        final List<LightData> lightsToAdd = new ArrayList<>();
        for(LightData lightData: snapshotData.getLights()) {
            if(lightData.getBridgeSerialNumber().equals(bridgeSerial)) {
                lightsToAdd.add(lightData);
            }
        }


        // Ids keep the snapshot's light order; for example, lights 3 and 7 on this bridge become
        // ["3", "7"].
        final String[] lightIds = new String[lightsToAdd.size()];
        for(int i = 0; i < lightsToAdd.size(); i++) {
            lightIds[i] = String.valueOf(lightsToAdd.get(i).getId());
        }


        final SceneAppData sceneAppData = new SceneAppData();
        // The public or private tag written here is the same pair of values that
        // ModifySnapshotMetadataCommand writes when it edits the scene.
        sceneAppData.setData(snapshotData.isPublic() ? "HuePowerPublic": "HuePowerPrivate");
        sceneAppData.setVersion(1);

        final SceneData sceneData = new SceneData(snapshotData.getName(), lightIds);
        sceneData.setRecycle(true);
        sceneData.setAppData(sceneAppData);
        return sceneData;
    }

    @Override
    public boolean isStatusUpdateCommand() {
        return false;
    }

    @Override
    public boolean onPreExecute() {
        return false;
    }
}
