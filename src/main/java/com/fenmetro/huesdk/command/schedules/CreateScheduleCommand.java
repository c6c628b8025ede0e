/*
 * Creates a schedule on each bridge listed for it, in two steps per bridge. The first step creates
 * a scene holding the schedule's lights at their stored settings. The second creates a bridge
 * schedule that recalls that scene on the schedule's time pattern. The schedule is saved to the
 * cache up front. Once all bridge results are in, each bridge's new scene and schedule ids are
 * written into its connection data and the schedule is saved again, or it is removed from the
 * cache if any bridge failed.
 */
package com.fenmetro.huesdk.command.schedules;

import com.fenmetro.huesdk.MemCache;
import com.fenmetro.huesdk.command.HueCommand;
import com.fenmetro.huesdk.command.utils.CommandHelpers;
import com.fenmetro.huesdk.data.bridge.BridgeData;
import com.fenmetro.huesdk.data.bridge.BridgeResponse;
import com.fenmetro.huesdk.data.light.LightData;
import com.fenmetro.huesdk.data.schedule.BridgeScheduleInfo;
import com.fenmetro.huesdk.data.schedule.ScheduleBridgeConnectionData;
import com.fenmetro.huesdk.data.schedule.ScheduleCommand;
import com.fenmetro.huesdk.data.schedule.ScheduleCreateResult;
import com.fenmetro.huesdk.data.schedule.ScheduleData;
import com.fenmetro.huesdk.data.schedule.ScheduleLightData;
import com.fenmetro.huesdk.data.snapshot.SceneAppData;
import com.fenmetro.huesdk.data.snapshot.SceneData;
import com.fenmetro.huesdk.utils.Logger;
import com.fenmetro.huesdk.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

public class CreateScheduleCommand implements HueCommand<CreateScheduleCommand.CreateResult, Boolean> {
    private static final Logger logger = Logger.create(CreateScheduleCommand.class);
    private final MemCache memCache;
    private final ScheduleData schedule;

    public CreateScheduleCommand(MemCache memCache, ScheduleData schedule) {
        this.memCache = memCache;
        this.schedule = schedule;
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
        // Saved before any bridge call, so the schedule is in the cache while creation runs.
        // onCommandResult later either saves it again with the bridge ids or deletes it.
        memCache.getCache().saveSchedule(schedule);
        return true;
    }

    @Override
    public CreateResult executeOnBridge(BridgeData bridgeData) throws Exception {
        logger.debug("Creating schedule %s on bridge %s", schedule.getId(), bridgeData.getSerialNumber());
        final String sceneId = createSceneOnBridge(bridgeData);
        if (sceneId == null) return null;

        final BridgeScheduleInfo info = generateScheduleInfo(bridgeData.getUsername(), sceneId);
        final Response<List<ScheduleCreateResult>> response = Utils.createServiceForBridge(bridgeData)
                .createSchedule(bridgeData.getUsername(), info).execute();
        if (!response.isSuccessful()) return null;
        // Only the first entry of the reply is examined.
        final ScheduleCreateResult scheduleCreateResult = response.body().get(0);
        if (scheduleCreateResult.isSuccess()) {
            return new CreateResult(sceneId, scheduleCreateResult.getId());
        }
        return null;
    }

    @Override
    public Boolean onCommandResult(Map<String, CreateResult> results) {
        int errors = 0;
        for (Map.Entry<String, CreateResult> entry : results.entrySet()) {
            final String serial = entry.getKey();
            final CreateResult result = entry.getValue();
            if (result != null) {
                final ScheduleBridgeConnectionData sb = schedule.getBridgeConnection(serial);
                sb.setIdOnBridge(result.scheduleId);
                sb.setSceneId(result.sceneId);
            } else {
                errors++;
            }
        }
        //save successful created schedules, don't save if any error occurred
        if (errors == 0) {
            memCache.getCache().saveSchedule(schedule);
        } else {
            memCache.getCache().deleteSchedule(schedule.getId());
        }
        return null;
    }

    @Override
    public void onResultProcessed(Boolean result) {
        // Called whether the schedule was saved or deleted.
        memCache.notifyCacheUpdate();
    }

    /**
     * If several responses succeed, the id from the last one is kept. Each schedule light is then
     * set inside the new scene to its own stored config. A null scene id returns before any light
     * update is made.
     */
    private String createSceneOnBridge(BridgeData bridge) throws IOException {
        logger.debug("Creating scene for schedule %s", schedule.getId());
        final List<BridgeResponse> responses = CommandHelpers.createSceneOnBridge(bridge, generateSceneData(bridge.getSerialNumber()));
        if (responses == null) return null;
        String sceneId = null;
        for (BridgeResponse response : responses) {
            if (response.isSuccess()) {
                sceneId = (String) response.getSuccessResult("id");
            }
        }
        if (sceneId == null) return null;
        final List<ScheduleLightData> lights = schedule.getBridgeConnection(bridge.getSerialNumber()).getLights();
        for (ScheduleLightData light : lights) {
            updateLightForScene(bridge, sceneId, light);
        }
        return sceneId;
    }

    private void updateLightForScene(BridgeData bridge, String sceneId, ScheduleLightData light) throws IOException {
        final LightData lightData = memCache.getCache().getLight(light.getUniqueId());
        CommandHelpers.updateLightInScene(bridge, sceneId, lightData.getId(), light.toSceneLightConfig());
    }

    /**
     * Scene light ids are the bridge-local ids of the cached lights, found through each schedule
     * light's unique id. They follow the order of this bridge's connection light list, so lights
     * of other bridges are not included.
     */
    private SceneData generateSceneData(String bridgeSerial) {
        final List<ScheduleLightData> lights = schedule.getBridgeConnection(bridgeSerial).getLights();
        final String[] lightIds = new String[lights.size()];
        for (int i = 0; i < lights.size(); i++) {
            lightIds[i] = String.valueOf(memCache.getCache().getLight(lights.get(i).getUniqueId()).getId());
        }
        final SceneAppData appData = new SceneAppData();
        // Fixed marker written into the scene's app data; the sleep timer scenes use the same
        // marker.
        appData.setData("HuePowerSch");
        appData.setVersion(1);
        final SceneData sceneData = new SceneData(schedule.getName(), lightIds);
        sceneData.setRecycle(true);
        sceneData.setAppData(appData);
        return sceneData;
    }

    /**
     * The bridge schedule's command, built for this bridge's username, recalls the scene created
     * just before. Name, description and pattern come from the local schedule.
     */
    private BridgeScheduleInfo generateScheduleInfo(String username, String sceneId) {
        final ScheduleCommand command = new ScheduleCommand(username);
        command.setScene(sceneId);
        final BridgeScheduleInfo info = new BridgeScheduleInfo();
        info.setName(schedule.getName());
        info.setDescription(schedule.getDescription());
        info.setTimePattern(schedule.getTimePattern().asPatternString());
        info.setCommand(command);
        return info;
    }

    @Override
    public boolean isStatusUpdateCommand() {
        return false;
    }

    /**
     * Per-bridge result holding the new scene id and the numeric schedule id the bridge assigned.
     */
    static class CreateResult {
        final String sceneId;
        final int scheduleId;

        CreateResult(String sceneId, int scheduleId) {
            this.sceneId = sceneId;
            this.scheduleId = scheduleId;
        }
    }
}
