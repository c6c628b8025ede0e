/*
 * Renames a group on every bridge it lives on. The constructor maps each bridge serial to the
 * group that bridge holds, and this map decides both the targets and the group id each request
 * carries. onPreExecute writes the new name into the cache first, and executeOnBridge sends only
 * the name to each bridge.
 */
package com.fenmetro.huesdk.command.groups;

import android.support.v4.util.ArrayMap;

import com.fenmetro.huesdk.MemCache;
import com.fenmetro.huesdk.command.HueCommand;
import com.fenmetro.huesdk.data.bridge.BridgeData;
import com.fenmetro.huesdk.data.bridge.BridgeResponse;
import com.fenmetro.huesdk.data.group.BaseGroup;
import com.fenmetro.huesdk.data.group.GroupData;
import com.fenmetro.huesdk.data.group.MultiBridgeGroup;
import com.fenmetro.huesdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

public class ChangeGroupNameCommand implements HueCommand<List<BridgeResponse>, Void> {

    private final MemCache memCache;
    private final BaseGroup group;
    /**
     * For a multi-bridge group, members that are not GroupData are left out, and two members on
     * the same bridge keep only the later one. Any other group type leaves the map empty, so no
     * bridge is targeted.
     */
    private Map<String, GroupData> groupsByBridge;
    private final String newName;

    public ChangeGroupNameCommand(MemCache memCache, BaseGroup group, String newName) {
        this.memCache = memCache;
        this.group = group;
        this.newName = newName;
        groupsByBridge = new ArrayMap<>();

        if(group instanceof GroupData) {
            groupsByBridge.put(((GroupData) group).getBridgeId(), (GroupData) group);
        } else if(group instanceof MultiBridgeGroup) {
            for(BaseGroup individualGroup : ((MultiBridgeGroup) group).getGroups()) {
                if(individualGroup instanceof GroupData) {
                    GroupData g = ((GroupData) individualGroup);
                    groupsByBridge.put(g.getBridgeId(), g);
                }
            }
        }
    }

    @Override
    public List<BridgeData> getTargets() {
        List<BridgeData> result = new ArrayList<>();
        for(String serial: groupsByBridge.keySet()) {
            result.add(memCache.getCache().getBridgeBySerial(serial));
        }
        return result;
    }

    @Override
    public boolean onPreExecute() {
        if(group instanceof GroupData) {
            // Renames and saves the group read from the cache by unique id.
            BaseGroup g = memCache.getCache().getGroup(group.getUniqueId());
            g.setName(newName);
            memCache.getCache().saveGroup(g, false);
        } else if(group instanceof MultiBridgeGroup) {
            MultiBridgeGroup g = (MultiBridgeGroup)group;
            g.setName(newName);
            // The multi-bridge record is saved first; then each member is read from the cache,
            // renamed and saved under the parent's unique id.
            memCache.getCache().saveMultiGroupMetadata(g);
            for(BaseGroup base: g.getGroups()) {
                BaseGroup gData = memCache.getCache().getGroup(base.getUniqueId());
                gData.setName(newName);
                memCache.getCache().saveGroupWithParentId(gData, g.getUniqueId());
            }
        } else {
            // Any other group type changes nothing and returns false.
            return false;
        }

        return true;
    }

    @Override
    public List<BridgeResponse> executeOnBridge(BridgeData targetBridge) throws Exception {
        // Targets come from the map's keys, so each bridge the queue passes in has a group here.
        GroupData targetGroup = groupsByBridge.get(targetBridge.getSerialNumber());
        GroupData groupData = GroupData.getEmpty();
        groupData.setName(newName);
        Response<List<BridgeResponse>> response = Utils
                .createServiceForBridge(targetBridge)
                .setGroupAttribute(targetBridge.getUsername(), targetGroup.getId(), groupData).execute();
        // A non-2xx reply yields null.
        if(!response.isSuccessful()) return null;

        return response.body();
    }

    @Override
    public Void onCommandResult(Map<String, List<BridgeResponse>> results) {
        return null;
    }

    @Override
    public void onResultProcessed(Void result) {

    }

    @Override
    public boolean isStatusUpdateCommand() {
        return false;
    }
}
