/*
 * Deletes a group from the cache and from each bridge that holds it, where the group is either a
 * single-bridge GroupData or a MultiBridgeGroup made of per-bridge parts. onPreExecute removes the
 * group entries and any multi-group metadata from the cache. getTargets resolves each part's
 * bridge serial to a BridgeData and records which part belongs to which bridge. executeOnBridge
 * sends the delete request for the part recorded for its bridge, so it depends on getTargets
 * having run first on the same instance. The bridge replies are not inspected and no result is
 * produced.
 */
package com.fenmetro.huesdk.command.groups;

import android.support.v4.util.ArrayMap;

import com.fenmetro.huesdk.MemCache;
import com.fenmetro.huesdk.command.HueCommand;
import com.fenmetro.huesdk.data.DeleteResponse;
import com.fenmetro.huesdk.data.bridge.BridgeData;
import com.fenmetro.huesdk.data.group.BaseGroup;
import com.fenmetro.huesdk.data.group.GroupData;
import com.fenmetro.huesdk.data.group.MultiBridgeGroup;
import com.fenmetro.huesdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

public class DeleteGroupCommand implements HueCommand<List<DeleteResponse>, Void> {

    /**
     * Maps a bridge serial number to the group part to delete there; written only by getTargets
     * and read by executeOnBridge.
     */
    private final Map<String, GroupData> groupsByBridge;
    private final MemCache memCache;
    private final BaseGroup group;

    public DeleteGroupCommand(MemCache memCache, BaseGroup group) {
        this.memCache = memCache;
        this.group = group;
        groupsByBridge = new ArrayMap<>();
    }

    @Override
    public Void onCommandResult(Map<String, List<DeleteResponse>> responses) {
        return null;
    }

    @Override
    public void onResultProcessed(Void aVoid) {
    }

    @Override
    public List<BridgeData> getTargets() {
        // Parts of a MultiBridgeGroup that are not GroupData are skipped, and any other group type
        // yields an empty target list. If two parts share a serial, the later one replaces the
        // earlier in groupsByBridge and that bridge is listed twice.
        List<BridgeData> groups = new ArrayList<>();
        if (group instanceof GroupData) {
            final String serial = ((GroupData) group).getBridgeId();
            final BridgeData bridge = memCache.getCache().getBridgeBySerial(serial);
            groupsByBridge.put(serial, (GroupData) group);
            groups.add(bridge);
        } else if (group instanceof MultiBridgeGroup) {
            for (BaseGroup iGroup : ((MultiBridgeGroup) group).getGroups()) {
                if (iGroup instanceof GroupData) {
                    final GroupData current = (GroupData) iGroup;
                    final String serial = current.getBridgeId();
                    final BridgeData bridge = memCache.getCache().getBridgeBySerial(serial);
                    groupsByBridge.put(serial, current);
                    groups.add(bridge);
                }
            }
        }
        return groups;
    }

    @Override
    public boolean onPreExecute() {
        if (group instanceof GroupData) {
            memCache.getCache().deleteGroup(group.getUniqueId());
            return true;
        } else if (group instanceof MultiBridgeGroup) {
            final MultiBridgeGroup multiBridgeGroup = (MultiBridgeGroup) group;
            for (BaseGroup iGroup : multiBridgeGroup.getGroups()) {
                memCache.getCache().deleteGroup(iGroup.getUniqueId());
            }
            memCache.getCache().deleteMultiGroupMetadata(multiBridgeGroup.getUniqueId());
            return true;
        }
        // For a group that is neither GroupData nor MultiBridgeGroup the cache is left untouched
        // and false is returned.
        return false;
    }

    @Override
    public List<DeleteResponse> executeOnBridge(BridgeData bridgeData) throws Exception {
        // A null lookup means getTargets recorded no part for this bridge, so no request is sent;
        // a non-success HTTP reply also yields null.
        final GroupData groupData = groupsByBridge.get(bridgeData.getSerialNumber());
        if (groupData == null) {
            return null;
        }
        Response<List<DeleteResponse>> response = Utils.createServiceForBridge(bridgeData)
                .deleteGroup(bridgeData.getUsername(), groupData.getId())
                .execute();
        if (!response.isSuccessful()) {
            return null;
        }
        return response.body();
    }

    @Override
    public boolean isStatusUpdateCommand() {
        return false;
    }
}
