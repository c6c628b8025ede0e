/*
 * Changes one light's setting inside a snapshot's scene on a single bridge. onPreExecute first
 * writes the new config into the cached snapshot light. executeOnBridge then looks up that
 * bridge's scene id and sends the config through CommandHelpers. The bridge is resolved from the
 * cache once, in the constructor, and is the only target. The optional latch is counted down after
 * the result has been processed.
 */
package com.fenmetro.huesdk.command.scenes;

import com.fenmetro.huesdk.MemCache;
import com.fenmetro.huesdk.command.HueCommand;
import com.fenmetro.huesdk.command.utils.CommandHelpers;
import com.fenmetro.huesdk.data.bridge.BridgeData;
import com.fenmetro.huesdk.data.bridge.BridgeResponse;
import com.fenmetro.huesdk.data.light.LightData;
import com.fenmetro.huesdk.data.snapshot.SceneLightConfig;
import com.fenmetro.huesdk.utils.Logger;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class ModifySceneLightCommand implements HueCommand<List<BridgeResponse>, Void> {
    private static final Logger logger = Logger.create(ModifySceneLightCommand.class);
    private final MemCache memCache;
    private final String snapshotId;
    private final String lightId;
    private final SceneLightConfig lightConfig;
    private final CountDownLatch latch;
    private final BridgeData bridgeData;

    public ModifySceneLightCommand(MemCache memCache, String bridgeSerialNumber, String snapshotId, String lightId, SceneLightConfig lightConfig, CountDownLatch latch) {
        this.memCache = memCache;
        this.snapshotId = snapshotId;
        this.lightId = lightId;
        this.lightConfig = lightConfig;
        this.latch = latch;
        // The bridge is resolved at construction, so changes to that cache entry made later are
        // not seen by this command.
        this.bridgeData = memCache.getCache().getBridgeBySerial(bridgeSerialNumber);
    }


    @Override
    public List<BridgeData> getTargets() {
        return Collections.singletonList(bridgeData);
    }

    @Override
    public boolean onPreExecute() {
        this.memCache.getCache().updateSnapshotLight(snapshotId, lightConfig.toLightData(lightId));
        // The cache update runs before any bridge request, and the return value depends only on
        // whether a latch was supplied: true when none was.
        return latch == null;
    }

    @Override
    public List<BridgeResponse> executeOnBridge(BridgeData target) throws Exception {
        // Any target other than the stored bridge gets null and no request is made.
        if(!target.getSerialNumber().equals(bridgeData.getSerialNumber())) {
            return null;
        }

        logger.debug("Changing light %s in scene %s to %s", lightId, snapshotId, lightConfig);
        // The light is looked up in the cache, and its numeric id from that record is what gets
        // sent.
        final LightData lightData = memCache.getCache().getLight(lightId);
        return CommandHelpers.updateLightInScene(
                target,
                memCache.getCache()
                        .getSnapshot(snapshotId)
                        .getSceneId(target.getSerialNumber()),
                        lightData.getId(),
                lightConfig);
    }

    @Override
    public void onResultProcessed(Void result) {
        if(latch != null) {
            latch.countDown();
        }
    }

    @Override
    public boolean isStatusUpdateCommand() {
        return false;
    }

    @Override
    public Void onCommandResult(Map<String, List<BridgeResponse>> results) {
        return null;
    }
}
