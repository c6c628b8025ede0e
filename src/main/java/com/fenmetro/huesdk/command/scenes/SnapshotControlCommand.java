/*
 * Shared base for commands that act on a stored snapshot: it holds the cache and the snapshot and
 * targets every bridge listed as supported by that snapshot, resolved through the cache.
 * Subclasses supply the pre-execution step, the per-bridge request and the handling of results.
 */
package com.fenmetro.huesdk.command.scenes;

import com.fenmetro.huesdk.MemCache;
import com.fenmetro.huesdk.command.HueCommand;
import com.fenmetro.huesdk.data.bridge.BridgeData;
import com.fenmetro.huesdk.data.snapshot.SnapshotData;

import java.util.ArrayList;
import java.util.List;

public abstract class SnapshotControlCommand<ResponseType, Result> implements HueCommand<ResponseType, Result> {
    protected final MemCache memCache;
    protected final SnapshotData snapshotData;

    protected SnapshotControlCommand(MemCache memCache, SnapshotData snapshotData) {
        this.memCache = memCache;
        this.snapshotData = snapshotData;
    }

    @Override
    public List<BridgeData> getTargets() {
        final List<BridgeData> bridges = new ArrayList<>();
        // Serials are resolved on each call in the order getSupportedBridges gives, so the targets
        // reflect the cache as it is at that moment.
        for(String bridgeSerialNumber: snapshotData.getSupportedBridges()) {
            bridges.add(memCache.getCache().getBridgeBySerial(bridgeSerialNumber));
        }

        return bridges;
    }

    @Override
    public boolean isStatusUpdateCommand() {
        return false;
    }
}
