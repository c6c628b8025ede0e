/*
 * Deletes a schedule. It is removed from the cache first. Then, on each linked bridge, the scene
 * created for it and the bridge schedule are deleted. Bridge results are collected but not acted
 * on afterwards.
 */
package com.fenmetro.huesdk.command.schedules;

import com.fenmetro.huesdk.MemCache;
import com.fenmetro.huesdk.command.HueCommand;
import com.fenmetro.huesdk.data.bridge.BridgeData;
import com.fenmetro.huesdk.data.schedule.ScheduleBridgeConnectionData;
import com.fenmetro.huesdk.data.schedule.ScheduleData;
import com.fenmetro.huesdk.data.schedule.ScheduleDeleteResponse;
import com.fenmetro.huesdk.utils.BridgeCommunicationService;
import com.fenmetro.huesdk.utils.Logger;
import com.fenmetro.huesdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

public class DeleteScheduleCommand implements HueCommand<List<ScheduleDeleteResponse>, Void> {
    private static final Logger logger = Logger.create(DeleteScheduleCommand.class);
    private final MemCache memCache;
    private final ScheduleData schedule;

    public DeleteScheduleCommand(MemCache memCache, String scheduleId) {
        this.memCache = memCache;
        // May be null for an unknown id. onPreExecute, executeOnBridge and getTargets all check
        // for this.
        schedule = memCache.getCache().getSchedule(scheduleId);
    }

    @Override
    public List<BridgeData> getTargets() {
        final List<BridgeData> bridges = new ArrayList<>();
        // An unknown id yields an empty target list.
        if (schedule == null) return bridges;
        for (String serial : schedule.getSupportedBridgeSerials()) {
            bridges.add(memCache.getCache().getBridgeBySerial(serial));
        }
        return bridges;
    }

    @Override
    public boolean onPreExecute() {
        if (schedule != null) {
            // Removed locally before any bridge request, so the cache no longer holds the schedule
            // even if a bridge delete later fails.
            memCache.getCache().deleteSchedule(schedule.getId());
        }
        return true;
    }

    @Override
    public List<ScheduleDeleteResponse> executeOnBridge(BridgeData bridgeData) throws Exception {
        if (schedule == null) return null;

        final BridgeCommunicationService service = Utils.createServiceForBridge(bridgeData);
        // The scene id and the bridge's schedule id both come from this bridge's connection data
        // stored at creation.
        final ScheduleBridgeConnectionData connection = schedule.getBridgeConnection(bridgeData.getSerialNumber());
        // The scene is deleted first and its reply is not checked. Only the reply to the schedule
        // deletion decides this bridge's result.
        service.deleteScene(bridgeData.getUsername(), connection.getSceneId())
                .execute();

        final Response<List<ScheduleDeleteResponse>> response = service.deleteSchedule(bridgeData.getUsername(),
                connection.getIdOnBridge()).execute();
        // Null on a non-2xx reply; otherwise the bridge's list of delete responses.
        if (!response.isSuccessful()) return null;
        return response.body();
    }

    @Override
    public boolean isStatusUpdateCommand() {
        return false;
    }

    @Override
    public Void onCommandResult(Map<String, List<ScheduleDeleteResponse>> results) {
        return null;
    }

    @Override
    public void onResultProcessed(Void result) {

    }
}
