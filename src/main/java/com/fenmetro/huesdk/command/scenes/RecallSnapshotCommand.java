/*
 * Activates a snapshot: the cache applies it locally in onPreExecute, then each supported bridge
 * is told to recall that snapshot's scene for its serial. Per-bridge responses are returned, but
 * onCommandResult and onResultProcessed do nothing with them, so a failed recall is not reflected
 * back into the cache.
 */
package com.fenmetro.huesdk.command.scenes;

import com.fenmetro.huesdk.MemCache;
import com.fenmetro.huesdk.data.bridge.BridgeData;
import com.fenmetro.huesdk.data.bridge.BridgeResponse;
import com.fenmetro.huesdk.data.snapshot.SceneRecallData;
import com.fenmetro.huesdk.data.snapshot.SnapshotData;
import com.fenmetro.huesdk.utils.Logger;
import com.fenmetro.huesdk.utils.Utils;

import java.util.List;
import java.util.Map;

import retrofit2.Response;

public class RecallSnapshotCommand extends SnapshotControlCommand<List<BridgeResponse>, Void> {
    private static final Logger logger = Logger.create(RecallSnapshotCommand.class);

    public RecallSnapshotCommand(MemCache memCache, SnapshotData snapshotData) {
        super(memCache, snapshotData);
    }

    @Override
    public boolean onPreExecute() {
        // The snapshot is applied to the cache before the bridge calls, so local state shows it
        // even if a recall fails.
        memCache.getCache().applySnapshot(snapshotData.getId());
        return true;
    }

    @Override
    public List<BridgeResponse> executeOnBridge(BridgeData target) throws Exception {
        // Each bridge has its own scene id for the same snapshot, looked up by the target's
        // serial.
        final String sceneId = snapshotData.getSceneId(target.getSerialNumber());

        logger.debug("Recalling scene %s on bridge %s", sceneId, target.getSerialNumber());
        final Response<List<BridgeResponse>> response =
                Utils.createServiceForBridge(target)
                        .recallScene(target.getUsername(), new SceneRecallData(sceneId))
                        .execute();
        // A non-successful HTTP reply becomes null instead of throwing.
        return response.isSuccessful() ? response.body() : null;
    }

    @Override
    public Void onCommandResult(Map<String, List<BridgeResponse>> results) {
        return null;
    }

    @Override
    public void onResultProcessed(Void result) {

    }
}
