/*
 * Pushes an update of one existing schedule's attributes to every bridge the schedule is linked
 * to. The constructor looks up the schedule in the cache by id. onPreExecute copies the update
 * into that cached object and saves it. executeOnBridge then sends the same update body to each
 * bridge, using that bridge's own id for the schedule. No result is combined afterwards, because
 * onCommandResult and onResultProcessed do nothing.
 */
package com.fenmetro.huesdk.command.schedules;

import com.fenmetro.huesdk.MemCache;
import com.fenmetro.huesdk.command.HueCommand;
import com.fenmetro.huesdk.data.bridge.BridgeData;
import com.fenmetro.huesdk.data.bridge.BridgeResponse;
import com.fenmetro.huesdk.data.schedule.ScheduleBridgeConnectionData;
import com.fenmetro.huesdk.data.schedule.ScheduleData;
import com.fenmetro.huesdk.data.schedule.ScheduleUpdateData;
import com.fenmetro.huesdk.utils.BridgeCommunicationService;
import com.fenmetro.huesdk.utils.Logger;
import com.fenmetro.huesdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

public class ChangeScheduleAttributeCommand implements HueCommand<List<BridgeResponse>, Void> {
    private static final Logger logger = Logger.create(ChangeScheduleAttributeCommand.class);
    private final MemCache memCache;
    private final ScheduleData schedule;
    private final ScheduleUpdateData data;

    public ChangeScheduleAttributeCommand(MemCache memCache, String scheduleId, ScheduleUpdateData data) {
        this.memCache = memCache;
        // Looked up only once, so onPreExecute and executeOnBridge share this one object, and the
        // local copy is changed and saved before any bridge request is made.
        schedule = memCache.getCache().getSchedule(scheduleId);
        this.data = data;
    }

    @Override
    public List<BridgeData> getTargets() {
        final List<BridgeData> bridges = new ArrayList<>();
        for (String serial : schedule.getSupportedBridgeSerials()) {
            bridges.add(memCache.getCache().getBridgeBySerial(serial));
        }
        return bridges;
    }

    @Override
    public boolean onPreExecute() {
        data.copyToSchedule(schedule);
        memCache.getCache().saveSchedule(schedule);
        return true;
    }

    @Override
    public List<BridgeResponse> executeOnBridge(BridgeData bridgeData) throws Exception {
        final BridgeCommunicationService s = Utils.createServiceForBridge(bridgeData);
        // Each bridge knows the schedule under its own id, so the id is taken from the connection
        // data stored for this bridge's serial.
        final ScheduleBridgeConnectionData connection = schedule.getBridgeConnection(bridgeData.getSerialNumber());
        final Response<List<BridgeResponse>> response = s.updateScheduleAttribute(bridgeData.getUsername(),
                connection.getIdOnBridge(), data).execute();
        // A non-2xx reply yields null for this bridge rather than an exception.
        if (!response.isSuccessful()) return null;
        return response.body();
    }

    @Override
    public boolean isStatusUpdateCommand() {
        return false;
    }

    @Override
    public Void onCommandResult(Map<String, List<BridgeResponse>> results) {
        return null;
    }

    @Override
    public void onResultProcessed(Void result) {

    }
}
