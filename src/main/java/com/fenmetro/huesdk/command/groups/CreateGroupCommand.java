/*
 * Creates a group on one or more bridges and records the ids the bridges assign. onPreExecute
 * fills the list of groups to create, so getTargets returns nothing until it has run. For a
 * multi-bridge group it also saves the group's metadata and makes its unique id the parent of each
 * new member. Each bridge gets a create request for its group, onCommandResult stores every group
 * whose bridge returned an id, and onResultProcessed then notifies cache listeners.
 */
package com.fenmetro.huesdk.command.groups;

import com.google.common.base.Joiner;
import com.fenmetro.huesdk.MemCache;
import com.fenmetro.huesdk.command.HueCommand;
import com.fenmetro.huesdk.data.bridge.BridgeData;
import com.fenmetro.huesdk.data.bridge.BridgeResponse;
import com.fenmetro.huesdk.data.group.BaseGroup;
import com.fenmetro.huesdk.data.group.GroupCreateData;
import com.fenmetro.huesdk.data.group.GroupData;
import com.fenmetro.huesdk.data.group.MultiBridgeGroup;
import com.fenmetro.huesdk.utils.Logger;
import com.fenmetro.huesdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

public class CreateGroupCommand implements HueCommand<List<BridgeResponse>, Void> {

    private static final Logger logger = Logger.create(CreateGroupCommand.class);

    private final MemCache memCache;
    private final BaseGroup baseGroup;
    /**
     * Not final because onPreExecute replaces it with the multi-bridge group's unique id.
     */
    private String parentId;
    private final List<GroupData> groupsToCreate;

    public CreateGroupCommand(MemCache memCache, BaseGroup baseGroup, String parentId) {
        this.memCache = memCache;
        this.parentId = parentId;
        this.baseGroup = baseGroup;
        this.groupsToCreate = new ArrayList<>();
    }

    @Override
    public List<BridgeData> getTargets() {
        List<BridgeData> bridges = new ArrayList<>();
        for(GroupData group: groupsToCreate) {
            bridges.add(memCache.getCache().getBridgeBySerial(group.getBridgeId()));
        }
        return bridges;
    }

    @Override
    public boolean onPreExecute() {
        if(baseGroup instanceof GroupData) {
            groupsToCreate.add((GroupData) baseGroup);
        } else if(baseGroup instanceof MultiBridgeGroup) {
            MultiBridgeGroup mGroup = (MultiBridgeGroup) baseGroup;
            parentId = mGroup.getUniqueId();
            memCache.getCache().saveMultiGroupMetadata(mGroup);
            for(BaseGroup g : mGroup.getGroups()) {
                // Members already in the cache, and members that are not GroupData, are not
                // created again.
                if(memCache.getCache().getGroup(g.getUniqueId()) != null) continue; //group exists
                if(!(g instanceof GroupData)) continue;
                groupsToCreate.add((GroupData) g);
            }
        }
        return false;
    }

    @Override
    public List<BridgeResponse> executeOnBridge(BridgeData targetBridge) throws Exception {
        GroupData targetGroup = null;
        // The first group whose bridge id matches is the one created; a bridge with no matching
        // group gets no request.
        for(GroupData data : groupsToCreate) {
            if(data.getBridgeId().equals(targetBridge.getSerialNumber())) {
                targetGroup = data;
                break;
            }
        }

        if(targetGroup == null) return null;

        GroupCreateData groupData = targetGroup.asNewGroup();
        logger.debug("Creating group %s with lights: [%s]", groupData.name, Joiner.on(',').join(groupData.lightIds));
        Response<List<BridgeResponse>> response = Utils
                .createServiceForBridge(targetBridge)
                .createGroup(targetBridge.getUsername(), groupData)
                .execute();
        if(!response.isSuccessful()) return null;

        return response.body();
    }

    @Override
    public Void onCommandResult(Map<String, List<BridgeResponse>> results) {
        for(GroupData data: groupsToCreate) {
            int groupId = extractGroupId(results.get(data.getBridgeId()));

            // Groups whose bridge failed or returned no id are skipped and not saved to the cache.
            if(groupId < 0) continue;

            data.setId(groupId);

            if(parentId != null) {
                memCache.getCache().saveGroupWithParentId(data, parentId);
            } else {
                memCache.getCache().saveGroup(data, false);
            }
        }
        return null;
    }

    @Override
    public void onResultProcessed(Void result) {
        memCache.notifyCacheUpdate();
    }

    /**
     * Returns the id from the first successful response that carries an "id" field, parsed from
     * its string form; for example, a success holding "5" gives 5. A null list, or no such
     * response, gives -1. A non-numeric id throws NumberFormatException, which aborts
     * onCommandResult.
     */
    private int extractGroupId(List<BridgeResponse> result) {
        if(result == null) return -1;

        for(BridgeResponse response : result) {
            if (response.isSuccess()) {
                Object id = response.getSuccessResult("id");
                if (id != null) {
                    return Integer.parseInt((String)id);
                }
            }
        }

        return -1;
    }

    @Override
    public boolean isStatusUpdateCommand() {
        return false;
    }
}
