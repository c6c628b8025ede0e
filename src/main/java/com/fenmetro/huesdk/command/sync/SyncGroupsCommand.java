/*
 * Refreshes the cached groups of every active bridge from the group list each bridge reports.
 * executeOnBridge downloads one bridge's groups and stamps each with its numeric id and the
 * bridge's serial number. onCommandResult then walks the per-bridge lists; for each one it saves
 * the groups and afterwards deletes that bridge's other cached groups. onResultProcessed finishes
 * either by counting down the shared latch or by calling notifyCacheUpdate. A bridge whose request
 * fails yields null, and its cached groups stay as they were.
 */
package com.fenmetro.huesdk.command.sync;

import com.fenmetro.huesdk.MemCache;
import com.fenmetro.huesdk.command.HueCommand;
import com.fenmetro.huesdk.data.bridge.BridgeData;
import com.fenmetro.huesdk.data.group.GroupData;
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

public class SyncGroupsCommand implements HueCommand<List<GroupData>, Void> {

    private static final Logger logger = Logger.create(SyncGroupsCommand.class);

    private final MemCache memCache;
    /**
     * When non-null, onResultProcessed counts this down instead of calling notifyCacheUpdate; when
     * null, each finished run notifies directly.
     */
    private final CountDownLatch latch;

    public SyncGroupsCommand(MemCache memCache, CountDownLatch latch) {
        this.memCache = memCache;
        this.latch = latch;
    }

    @Override
    public List<BridgeData> getTargets() {
        // A read-only view of the active bridges, so callers cannot change that list through this
        // return value.
        return Collections.unmodifiableList(memCache.getActiveBridges());
    }

    @Override
    public boolean onPreExecute() {
        return false;
    }

    @Override
    public List<GroupData> executeOnBridge(BridgeData bridge) throws Exception {
        logger.debug("Refreshing groups on bridge %s", bridge.getSerialNumber());

        BridgeCommunicationService bridgeCommunicationService = Utils.createServiceForBridge(bridge);
        // execute() makes a blocking call on the current thread; the reply is a map from group id
        // string to group.
        Response<Map<String, GroupData>> loadGroups = bridgeCommunicationService.getGroups(bridge.getUsername()).execute();

        if (!loadGroups.isSuccessful()) {
            logger.error("Error while loading groups on bridge %s", bridge.getBridgeId());
            // Null marks this bridge as failed; updateGroupsOnBridge returns early on null, so
            // nothing is saved or deleted for it.
            return null;
        }
        final List<GroupData> groupsData = new ArrayList<>();

        Set<Map.Entry<String, GroupData>> entries = loadGroups.body().entrySet();
        for (Map.Entry<String, GroupData> entry : entries) {
            GroupData group = entry.getValue();
            // The map key is the group's id on the bridge, e.g. key "4" becomes id 4; a
            // non-numeric key throws NumberFormatException out of this method.
            group.setId(Integer.parseInt(entry.getKey()));
            // The bridge's serial number, not getBridgeId, is stamped on each group.
            group.setBridgeId(bridge.getSerialNumber());

            groupsData.add(group);
        }
        return groupsData;
    }

    @Override
    public Void onCommandResult(Map<String, List<GroupData>> results) {
        for (Map.Entry<String, List<GroupData>> resultEntry : results.entrySet()) {
            String bridgeSerialNumber = resultEntry.getKey();
            List<GroupData> bridgeResult = resultEntry.getValue();
            updateGroupsOnBridge(bridgeSerialNumber, bridgeResult);
        }
        return null;
    }

    private void updateGroupsOnBridge(String bridgeId, List<GroupData> bridgeResult) {
        if (bridgeResult == null) return;
        // The unique ids of the downloaded groups form the keep-list for the delete below; an
        // empty reply gives an empty array.
        String[] handledGroupUniqueIds = new String[bridgeResult.size()];
        for (int i = 0, size = bridgeResult.size(); i < size; i++) {
            GroupData data = bridgeResult.get(i);
            handledGroupUniqueIds[i] = data.getUniqueId();
        }

        memCache.getCache().saveGroups(bridgeResult, false);
        // Runs after the save and is given the unique ids just saved, so those groups are excluded
        // from the deletion on this bridge.
        memCache.getCache().deleteGroupsOnBridgeExcept(bridgeId, handledGroupUniqueIds);

        logger.debug("Groups refreshed on bridge %s", bridgeId);
    }

    @Override
    public void onResultProcessed(Void processedResult) {
        if (latch != null) {
            latch.countDown();
        } else {
            memCache.notifyCacheUpdate();
        }
    }

    @Override
    public boolean isStatusUpdateCommand() {
        return true;
    }
}
