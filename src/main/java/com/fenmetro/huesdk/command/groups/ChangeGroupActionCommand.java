/*
 * Applies a light state action to a group: one on a single bridge, one spread over several
 * bridges, or the all-lights group covering every active bridge. The constructor fixes the target
 * bridges from the group's type. onPreExecute writes the expected result into the cached groups
 * and lights before any request. executeOnBridge then sends the action to each target, using the
 * group id that bridge knows the group by.
 */
package com.fenmetro.huesdk.command.groups;

import com.fenmetro.huesdk.MemCache;
import com.fenmetro.huesdk.command.HueCommand;
import com.fenmetro.huesdk.data.StateCommandData;
import com.fenmetro.huesdk.data.bridge.BridgeData;
import com.fenmetro.huesdk.data.bridge.BridgeResponse;
import com.fenmetro.huesdk.data.group.AllLightsGroupData;
import com.fenmetro.huesdk.data.group.BaseGroup;
import com.fenmetro.huesdk.data.group.GroupAction;
import com.fenmetro.huesdk.data.group.GroupData;
import com.fenmetro.huesdk.data.group.MultiBridgeGroup;
import com.fenmetro.huesdk.data.light.LightData;
import com.fenmetro.huesdk.utils.Logger;
import com.fenmetro.huesdk.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit2.Response;

public class ChangeGroupActionCommand implements HueCommand<List<BridgeResponse>, Boolean> {

    private static final Logger logger = Logger.create(ChangeGroupActionCommand.class);

    private final MemCache memCache;
    private final BaseGroup group;
    private final StateCommandData commandData;
    private final List<BridgeData> bridges;

    public ChangeGroupActionCommand(MemCache memCache, StateCommandData commandData, BaseGroup group) {
        this.memCache = memCache;
        this.commandData = commandData;
        this.group = group;

        // The all-lights group targets every active bridge, a multi-bridge group one lookup per
        // listed serial, a plain group its own bridge; any other group type leaves the target list
        // empty.
        if (group instanceof AllLightsGroupData) {
            this.bridges = memCache.getActiveBridges();
        } else {
            List<String> bridgeSerials = new ArrayList<>();
            if (group instanceof MultiBridgeGroup) {
                bridgeSerials.addAll(((MultiBridgeGroup) group).getBridgeSerials());
            } else if (group instanceof GroupData) {
                bridgeSerials.add(((GroupData) group).getBridgeId());
            }
            bridges = new ArrayList<>();
            for (String bridgeSerial : bridgeSerials) {
                bridges.add(memCache.getCache().getBridgeBySerial(bridgeSerial));
            }
        }
    }

    @Override
    public List<BridgeData> getTargets() {
        return bridges;
    }

    @Override
    public boolean onPreExecute() {
        if (group instanceof AllLightsGroupData) {
            // The all-lights action is applied to every cached group on the active bridges, so
            // each group's cached state reflects it.
            List<BaseGroup> groups = memCache.getCache().getGroupsOnBridges(memCache.getActiveBridgeSerials());
            for (BaseGroup group : groups) {
                GroupAction action = commandData.generateGroupAction(group, true);
                if (action != null) {
                    action.applyToGroup(group);
                }
            }
            memCache.getCache().saveGroups(groups, false);
        } else {
            GroupAction action = commandData.generateGroupAction(group, true);
            if (action != null) {
                action.applyToGroup(group);
                memCache.getCache().saveGroup(group, false);
            }
        }

        //also save all lights with an optimistic state
        Set<String> lightIds = new HashSet<>();
        // The set drops repeated ids, so a light listed twice is fetched and updated once.
        for (LightData lightData : group.getLights()) {
            lightIds.add(lightData.getUniqueId());
        }
        List<LightData> lights = memCache.getCache().getLights(new ArrayList<>(lightIds));
        for (LightData light : lights) {
            // Each cached light gets the state the command will produce, and all are written back
            // in one call.
            light.setState(commandData.generateState(light, true));
        }
        memCache.getCache().updateLights(lights, false);
        return true;
    }

    @Override
    public List<BridgeResponse> executeOnBridge(BridgeData targetBridge) throws Exception {
        GroupAction action = commandData.generateGroupAction(group, false);
        // When no action can be generated, nothing is sent and the bridge result is null.
        if (action == null) {
            return null;
        }

        // group 0 addresses all lights on the bridge
        int groupId = 0;
        if (!(group instanceof AllLightsGroupData)) {
            if (group instanceof MultiBridgeGroup) {
                // Each bridge of a multi-bridge group is addressed through its own member group.
                // For example, members with id 3 on bridge A and id 7 on bridge B send the action
                // to group 3 on A and group 7 on B. Without a GroupData member for that bridge the
                // id becomes -1.
                BaseGroup g = ((MultiBridgeGroup) group).getGroupByBridgeId(targetBridge.getSerialNumber());
                if (g instanceof GroupData) {
                    groupId = ((GroupData) g).getId();
                } else {
                    groupId = -1;
                }
            } else if (group instanceof GroupData) {
                groupId = ((GroupData) group).getId();
            } else {
                groupId = -1;
            }
        }

        Response<List<BridgeResponse>> response = Utils
                .createServiceForBridge(targetBridge)
                .setGroupAction(targetBridge.getUsername(), groupId, action).execute();
        // A non-2xx reply yields null; exceptions from the call propagate to the queue.
        if (!response.isSuccessful()) {
            return null;
        }

        return response.body();
    }

    @Override
    public Boolean onCommandResult(Map<String, List<BridgeResponse>> results) {
        boolean changed = false;

        return changed;
    }

    @Override
    public void onResultProcessed(Boolean result) {
        // Listeners are notified only when the result flag is true.
        if (result) {
            memCache.notifyCacheUpdate();
        }
    }

    @Override
    public boolean isStatusUpdateCommand() {
        return false;
    }
}
