/*
 * Replaces the light list of one group on its bridge. onPreExecute stores the new lights on the
 * group and saves it to the cache, under the parent id when one is given. executeOnBridge sends
 * the same list to the group's bridge as a group attribute update.
 */
package com.fenmetro.huesdk.command.groups;

import com.fenmetro.huesdk.MemCache;
import com.fenmetro.huesdk.command.HueCommand;
import com.fenmetro.huesdk.data.bridge.BridgeData;
import com.fenmetro.huesdk.data.bridge.BridgeResponse;
import com.fenmetro.huesdk.data.group.GroupData;
import com.fenmetro.huesdk.data.light.LightData;
import com.fenmetro.huesdk.utils.Utils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

public class ChangeGroupLightsCommand implements HueCommand<List<BridgeResponse>, Boolean> {

    private final MemCache memCache;
    private final GroupData group;
    private final List<LightData> lights;
    private final String parentId;

    public ChangeGroupLightsCommand(MemCache memCache, GroupData group, List<LightData> lights, String parentId) {
        this.memCache = memCache;
        this.group = group;
        this.lights = lights;
        this.parentId = parentId;
    }

    @Override
    public List<BridgeData> getTargets() {
        // The only target is the bridge named by the group's bridge id, looked up in the cache on
        // each call.
        return Collections.singletonList(memCache.getCache().getBridgeBySerial(group.getBridgeId()));
    }

    @Override
    public boolean onPreExecute() {
        group.setLights(lights);
        if(parentId == null) {
            memCache.getCache().saveGroup(group, false);
        } else {
            memCache.getCache().saveGroupWithParentId(group, parentId);
        }
        return true;
    }

    @Override
    public List<BridgeResponse> executeOnBridge(BridgeData targetBridge) throws Exception {
        // Any other bridge is skipped with a null result.
        if(!targetBridge.getSerialNumber().equals(group.getBridgeId())) return null;

        // The request body is a fresh empty group that carries only the new lights, not the cached
        // group.
        GroupData groupData = GroupData.getEmpty();
        groupData.setLights(lights);
        Response<List<BridgeResponse>> response = Utils
                .createServiceForBridge(targetBridge)
                .setGroupAttribute(targetBridge.getUsername(), group.getId(), groupData).execute();
        // A non-2xx reply yields null, and exceptions from the call propagate.
        if(!response.isSuccessful()) return null;

        return response.body();
    }

    @Override
    public Boolean onCommandResult(Map<String, List<BridgeResponse>> results) {
        return false;
    }

    @Override
    public void onResultProcessed(Boolean result) {

    }

    @Override
    public boolean isStatusUpdateCommand() {
        return false;
    }
}
