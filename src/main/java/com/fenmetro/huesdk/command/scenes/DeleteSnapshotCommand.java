/*
 * Deletes a snapshot: the cache entry is removed up front in onPreExecute, then each supported
 * bridge from SnapshotControlCommand.getTargets is asked to delete its scene. Responses are
 * returned per bridge but onCommandResult ignores them, so a failed bridge call leaves the cache
 * already without the snapshot.
 */
package com.fenmetro.huesdk.command.scenes;

import com.fenmetro.huesdk.MemCache;
import com.fenmetro.huesdk.data.DeleteResponse;
import com.fenmetro.huesdk.data.bridge.BridgeData;
import com.fenmetro.huesdk.data.snapshot.SnapshotData;
import com.fenmetro.huesdk.utils.Logger;
import com.fenmetro.huesdk.utils.Utils;

import java.util.List;
import java.util.Map;

import retrofit2.Response;

public class DeleteSnapshotCommand extends SnapshotControlCommand<List<DeleteResponse>, Void> {
    private static final Logger logger = Logger.create(DeleteSnapshotCommand.class);

    public DeleteSnapshotCommand(MemCache memCache, SnapshotData snapshotData) {
        super(memCache, snapshotData);
    }

    @Override
    public boolean onPreExecute() {
        // The cache is cleared before any bridge call, while snapshotData still holds the
        // per-bridge scene ids that executeOnBridge needs.
        memCache.getCache().deleteSnapshot(snapshotData.getId());
        return true;
    }

    @Override
    public List<DeleteResponse> executeOnBridge(BridgeData target) throws Exception {
        final String sceneId = snapshotData.getSceneId(target.getSerialNumber());


        logger.debug("Deleting scene %s on bridge %s", sceneId, target.getSerialNumber());

        final Response<List<DeleteResponse>> response =
                Utils.createServiceForBridge(target)
                     .deleteScene(target.getUsername(), sceneId)
                     .execute();

        // A non-successful HTTP reply becomes null instead of an exception.
        return response.isSuccessful() ? response.body() : null;
    }

    @Override
    public Void onCommandResult(Map<String, List<DeleteResponse>> results) {
        return null;
    }

    @Override
    public void onResultProcessed(Void result) {

    }
}
