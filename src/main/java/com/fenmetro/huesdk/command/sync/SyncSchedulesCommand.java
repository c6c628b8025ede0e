/*
 * Rebuilds the cached schedule list from the schedules stored on every active bridge, keeping only
 * those whose command names a scene. executeOnBridge downloads a bridge's schedules and fetches
 * the named scene for each, pairing the two; schedules with no scene, or whose scene fetch fails,
 * are dropped. onCommandResult matches each pair to a cached ScheduleData that has a connection
 * for that bridge, or creates one, and refreshes its info and its lights built from the scene.
 * Unlike the groups and lights syncs, it edits one shared schedule list for all bridges at once,
 * because a ScheduleData holds a separate connection for each bridge. Cached schedules not matched
 * in this run are then removed before saving.
 */
package com.fenmetro.huesdk.command.sync;

import com.fenmetro.huesdk.MemCache;
import com.fenmetro.huesdk.command.HueCommand;
import com.fenmetro.huesdk.data.bridge.BridgeData;
import com.fenmetro.huesdk.data.light.LightData;
import com.fenmetro.huesdk.data.schedule.BridgeScheduleInfo;
import com.fenmetro.huesdk.data.schedule.ScheduleBridgeConnectionData;
import com.fenmetro.huesdk.data.schedule.ScheduleData;
import com.fenmetro.huesdk.data.schedule.ScheduleLightData;
import com.fenmetro.huesdk.data.snapshot.SceneData;
import com.fenmetro.huesdk.data.snapshot.SceneLightConfig;
import com.fenmetro.huesdk.data.snapshot.SnapshotLightData;
import com.fenmetro.huesdk.utils.BridgeCommunicationService;
import com.fenmetro.huesdk.utils.Logger;
import com.fenmetro.huesdk.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import retrofit2.Response;

public class SyncSchedulesCommand implements HueCommand<List<SyncSchedulesCommand.ScheduleInfoWithScene>, Void> {

    private static final Logger logger = Logger.create(SyncSchedulesCommand.class);
    private final MemCache memCache;
    /**
     * When non-null, a finished run counts this down instead of calling notifyCacheUpdate.
     */
    private final CountDownLatch latch;

    public SyncSchedulesCommand(MemCache memCache, CountDownLatch latch) {
        this.memCache = memCache;
        this.latch = latch;
    }

    @Override
    public List<BridgeData> getTargets() {
        return Collections.unmodifiableList(memCache.getActiveBridges());
    }

    @Override
    public boolean onPreExecute() {
        return false;
    }

    @Override
    public List<ScheduleInfoWithScene> executeOnBridge(BridgeData bridge) throws Exception {
        logger.debug("Loading schedules on bridge: %s", bridge.getSerialNumber());
        BridgeCommunicationService service = Utils.createServiceForBridge(bridge);

        Response<Map<String, BridgeScheduleInfo>> schedules = service.loadSchedules(bridge.getUsername()).execute();

        if (!schedules.isSuccessful()) {
            // A failed schedule request returns null without logging; onCommandResult still
            // records this bridge's serial number but adds no schedule ids for it.
            return null;
        }

        List<ScheduleInfoWithScene> downloadedScheduleInfos = new ArrayList<>();
        for (Map.Entry<String, BridgeScheduleInfo> entry : schedules.body().entrySet()) {
            BridgeScheduleInfo scheduleInfo = entry.getValue();
            // The map key is the schedule's id on the bridge, e.g. "2" becomes 2; a non-numeric
            // key throws NumberFormatException.
            scheduleInfo.setIdOnBridge(Integer.parseInt(entry.getKey()));

            String sceneId = scheduleInfo.getCommand().getSceneId();
            if (sceneId != null) {
                SceneData scene = downloadSceneData(bridge, service, sceneId);
                // A failed scene fetch drops only this schedule; the bridge's other schedules are
                // still processed.
                if (scene != null) {
                    downloadedScheduleInfos.add(new ScheduleInfoWithScene(scheduleInfo, scene));
                }
            }
        }
        return downloadedScheduleInfos;
    }

    private SceneData downloadSceneData(BridgeData bridge, BridgeCommunicationService service, String sceneId) throws Exception {
        logger.debug("Downloading scene data for scene %s from bridge %s", sceneId, bridge.getSerialNumber());

        Response<SceneData> scene = service.getScene(bridge.getUsername(), sceneId).execute();
        if (!scene.isSuccessful()) {
            return null;
        }
        return scene.body();
    }

    @Override
    public Void onCommandResult(Map<String, List<ScheduleInfoWithScene>> results) {
        // This list is edited in place: processInfo appends any new schedules to it and the loop
        // below removes unmatched ones, and it is then what gets saved.
        List<ScheduleData> loadedSchedules = memCache.getCache().getSchedules();
        Set<String> handledScheduleIds = new HashSet<>();
        Set<String> bridgeSerialNumbers = new HashSet<>();
        for (Map.Entry<String, List<ScheduleInfoWithScene>> resultEntry : results.entrySet()) {
            String bridgeSerialNumber = resultEntry.getKey();
            List<ScheduleInfoWithScene> resultValues = resultEntry.getValue();
            bridgeSerialNumbers.add(bridgeSerialNumber);

            // A null or empty list still counts its bridge in bridgeSerialNumbers but contributes
            // no handled ids.
            if (resultValues == null || resultValues.size() <= 0) {
                continue;
            }
            for (ScheduleInfoWithScene resultValue : resultValues) {
                String uniqueId = processInfo(bridgeSerialNumber, loadedSchedules, resultValue);
                handledScheduleIds.add(uniqueId);
            }
        }
        // Removes every cached schedule whose id no processInfo call returned in this run, on any
        // bridge; e.g. with A and B cached and only A matched, B is dropped before the save.
        ListIterator<ScheduleData> iterator = loadedSchedules.listIterator();
        while (iterator.hasNext()) {
            ScheduleData next = iterator.next();
            if (!handledScheduleIds.contains(next.getId())) {
                iterator.remove();
            }
        }
        memCache.getCache().saveSchedules(loadedSchedules);
        // Given the serial numbers of every bridge in the results and the ids kept, including
        // bridges whose result was null or empty.
        memCache.getCache().deleteSchedulesOnBridgesExcept(bridgeSerialNumbers, handledScheduleIds);
        return null;
    }

    @Override
    public void onResultProcessed(Void processedResult) {
        if (latch != null) {
            latch.countDown();
        } else {
            memCache.notifyCacheUpdate();
        }
    }

    /**
     * Picks the cached schedule for one downloaded pair in three steps: a schedule connected to
     * this bridge with the same scene id, else one connected to this bridge with no scene yet,
     * else a new one. E.g. with cached X on scene "s1" and Y sceneless, both on this bridge, scene
     * "s1" selects X and scene "s9" selects Y. The chosen schedule is updated and its id returned
     * so onCommandResult keeps it.
     */
    private String processInfo(String bridgeSerialNumber, List<ScheduleData> loadedSchedules, ScheduleInfoWithScene scheduleInfoWithScene) {
        ScheduleData foundSchedule = null;
        for (ScheduleData loadedSchedule : loadedSchedules) {
            ScheduleBridgeConnectionData bridgeConnection = loadedSchedule.getBridgeConnection(bridgeSerialNumber);
            if (bridgeConnection == null) {
                continue;
            }
            // The downloaded scene id is non-null here, because executeOnBridge only pairs
            // schedules whose command has a scene id.
            if (scheduleInfoWithScene.scheduleInfo.getCommand().getSceneId().equals(bridgeConnection.getSceneId())) {
                foundSchedule = loadedSchedule;
                break;
            }
        }

        // Fall back to a schedule on this bridge that has no scene assigned yet
        if (foundSchedule == null) {
            for (ScheduleData loadedSchedule : loadedSchedules) {
                ScheduleBridgeConnectionData bridgeConnection = loadedSchedule.getBridgeConnection(bridgeSerialNumber);
                if (bridgeConnection == null) {
                    continue;
                }
                if (bridgeConnection.getSceneId() == null) {
                    foundSchedule = loadedSchedule;
                    break;
                }
            }
        }
        if (foundSchedule == null) {
            foundSchedule = new ScheduleData();
            // Appending to the shared list lets a later pair in the same run match this schedule,
            // and its id is returned as handled.
            loadedSchedules.add(foundSchedule);
        }
        List<ScheduleLightData> scheduleLightDatas = createScheduleLights(scheduleInfoWithScene.scene, bridgeSerialNumber);
        foundSchedule.updateWithScheduleInfo(scheduleInfoWithScene.scheduleInfo, bridgeSerialNumber);
        foundSchedule.updateLights(scheduleLightDatas, bridgeSerialNumber);

        return foundSchedule.getId();
    }

    /**
     * Builds schedule lights only for scene lights that the cache holds for this bridge, so scene
     * lights missing from the cache are left out. Each cached light's scene config is found under
     * its id as a string, e.g. light 5 uses key "5", and it is converted through snapshot light
     * data into a schedule light. That light keeps the scene's transition time for it.
     */
    private List<ScheduleLightData> createScheduleLights(SceneData scene, String bridgeSerialNumber) {
        int[] lightIds = scene.getLightIdsArray();
        List<LightData> loadedLightsById = memCache.getCache().getLightsOnBridgeById(bridgeSerialNumber, lightIds);

        List<ScheduleLightData> scheduleLightDatas = new ArrayList<>();
        for (LightData loadedLight : loadedLightsById) {
            String lightKey = String.valueOf(loadedLight.getId());
            SceneLightConfig lightConfig = scene.getLightConfig().get(lightKey);

            SnapshotLightData lightData = lightConfig.toLightData(loadedLight.getUniqueId());
            ScheduleLightData scheduleLightData = ScheduleLightData.fromLightData(lightData.toNewLight(bridgeSerialNumber, loadedLight.getId()));
            scheduleLightData.setTransitionTime(lightConfig.transitionTime);

            scheduleLightDatas.add(scheduleLightData);
        }

        return scheduleLightDatas;
    }

    @Override
    public boolean isStatusUpdateCommand() {
        return true;
    }

    /**
     * Pairs a downloaded schedule with its fetched scene; executeOnBridge creates one only when
     * both are present.
     */
    static class ScheduleInfoWithScene {
        public final BridgeScheduleInfo scheduleInfo;
        public final SceneData scene;

        ScheduleInfoWithScene(BridgeScheduleInfo scheduleInfo, SceneData scene) {
            this.scheduleInfo = scheduleInfo;
            this.scene = scene;
        }
    }
}
