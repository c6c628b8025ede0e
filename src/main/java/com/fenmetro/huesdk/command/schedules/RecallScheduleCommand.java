/*
 * Triggers a schedule at once by recalling, on each bridge it is linked to, the scene created for
 * it on that bridge. The cache is told to apply the schedule before any bridge call. Bridge
 * replies are returned per bridge but not processed further.
 */
package com.fenmetro.huesdk.command.schedules;

import com.fenmetro.huesdk.MemCache;
import com.fenmetro.huesdk.command.HueCommand;
import com.fenmetro.huesdk.data.bridge.BridgeData;
import com.fenmetro.huesdk.data.bridge.BridgeResponse;
import com.fenmetro.huesdk.data.schedule.ScheduleData;
import com.fenmetro.huesdk.data.snapshot.SceneRecallData;
import com.fenmetro.huesdk.utils.Logger;
import com.fenmetro.huesdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

public class RecallScheduleCommand implements HueCommand<List<BridgeResponse>, Void> {
    private static final Logger logger = Logger.create(RecallScheduleCommand.class);
    private final MemCache memCache;
    private final ScheduleData schedule;

    public RecallScheduleCommand(MemCache memCache, String scheduleId) {
        this.memCache = memCache;
        // Looked up once at construction, and every later method reads this object.
        schedule = memCache.getCache().getSchedule(scheduleId);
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
        // The local apply happens even if a later recall fails.
        memCache.getCache().applySchedule(schedule.getId());
        return true;
    }

    @Override
    public List<BridgeResponse> executeOnBridge(BridgeData bridgeData) throws Exception {
        // Uses the scene id stored in this bridge's connection at creation; the bridge's schedule
        // id is not used for a recall.
        final String sceneId = schedule.getBridgeConnection(bridgeData.getSerialNumber()).getSceneId();
        final Response<List<BridgeResponse>> response = Utils.createServiceForBridge(bridgeData)
                .recallScene(bridgeData.getUsername(), new SceneRecallData(sceneId)).execute();
        // Null on a non-2xx reply.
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
