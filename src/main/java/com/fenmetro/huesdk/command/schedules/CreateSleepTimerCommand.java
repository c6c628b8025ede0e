/*
 * Creates a sleep timer that switches off a set of lights, which may belong to several bridges. On
 * each bridge a scene is created holding that bridge's lights, with the light config built in the
 * constructor. In fade-out mode that scene is the whole result. Otherwise a bridge timer schedule
 * is also created that recalls the scene after the given delay. The per-bridge ids are stored on
 * the SleepTimer, which is passed to the listener if one was given.
 */
package com.fenmetro.huesdk.command.schedules;

import com.fenmetro.huesdk.MemCache;
import com.fenmetro.huesdk.command.HueCommand;
import com.fenmetro.huesdk.command.utils.CommandHelpers;
import com.fenmetro.huesdk.data.bridge.BridgeData;
import com.fenmetro.huesdk.data.bridge.BridgeResponse;
import com.fenmetro.huesdk.data.light.LightData;
import com.fenmetro.huesdk.data.schedule.BridgeScheduleInfo;
import com.fenmetro.huesdk.data.schedule.ScheduleCommand;
import com.fenmetro.huesdk.data.schedule.ScheduleCreateResult;
import com.fenmetro.huesdk.data.schedule.SleepTimer;
import com.fenmetro.huesdk.data.snapshot.SceneAppData;
import com.fenmetro.huesdk.data.snapshot.SceneData;
import com.fenmetro.huesdk.data.snapshot.SceneLightConfig;
import com.fenmetro.huesdk.utils.Logger;
import com.fenmetro.huesdk.utils.TimePattern;
import com.fenmetro.huesdk.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit2.Response;

public class CreateSleepTimerCommand implements HueCommand<String, SleepTimer> {
    private static final Logger logger = Logger.create(CreateSleepTimerCommand.class);
    private final MemCache memCache;
    private final SleepTimer sleepTimer;
    /**
     * Applied to each light in each bridge's scene, with on = false in both modes.
     */
    private final SceneLightConfig lightConfig;
    private final String timePattern;
    private final TimerCreatedListener listener;

    public interface TimerCreatedListener {
        void onTimerCreated(SleepTimer sleepTimer);
    }

    public CreateSleepTimerCommand(int seconds, List<LightData> lights, boolean fadeOut, MemCache memCache, TimerCreatedListener listener) {
        this.memCache = memCache;
        this.sleepTimer = new SleepTimer(seconds, lights, fadeOut);
        this.lightConfig = new SceneLightConfig();
        lightConfig.on = false;
        // With fade-out the scene itself dims the lights to brightness 1 over a transition of
        // seconds * 10, so 60 s gives 600. No timer pattern is built, because no bridge schedule
        // is created in this mode.
        if (fadeOut) {
            lightConfig.brightness = 1;
            lightConfig.transitionTime = seconds * 10;
            timePattern = null;
        } else {
            // The delay is split into hours, minutes and seconds. For 3725 s, secs = 5, mins =
            // 3720 % 3600 / 60 = 2, and hours = (3725 - 2 - 5) / 3600 = 1 in integer division.
            final int secs = seconds%60;
            final int mins = (seconds - secs)%(60*60)/60;
            final int hours = (seconds - mins - secs)/(60*60);
            timePattern = TimePattern.builder().setTime(hours, mins, secs).asPatternString(TimePattern.PatternType.Timer);
        }
        this.listener = listener;
    }

    @Override
    public boolean onPreExecute() {
        // Returns false, unlike the other schedule commands, and writes nothing to the cache. The
        // timer's ids are only set in onCommandResult.
        return false;
    }

    @Override
    public List<BridgeData> getTargets() {
        final List<LightData> lights = memCache.getCache().getLights(sleepTimer.getLightIds());
        // A set, so a bridge that owns several of the lights is targeted once.
        final Set<String> serials = new HashSet<>();
        for (LightData light : lights) {
            serials.add(light.getBridgeSerialNumber());
        }
        final List<BridgeData> bridges = new ArrayList<>();
        for (String serial : serials) {
            bridges.add(memCache.getCache().getBridgeBySerial(serial));
        }
        return bridges;
    }

    @Override
    public String executeOnBridge(BridgeData bridgeData) throws Exception {
        final String sceneId = createSceneOnBridge(bridgeData);
        // In fade-out mode the scene id is this bridge's result. Otherwise the result is the new
        // schedule id as a string, or null if the scene or the schedule request fails.
        if (sleepTimer.fadeOut || sceneId == null) return sceneId;

        final BridgeScheduleInfo info = generateScheduleInfo(bridgeData.getUsername(), sceneId);
        final Response<List<ScheduleCreateResult>> response = Utils.createServiceForBridge(bridgeData)
                .createSchedule(bridgeData.getUsername(), info).execute();
        if (!response.isSuccessful()) return null;
        final ScheduleCreateResult scheduleCreateResult = response.body().get(0);
        return String.valueOf(scheduleCreateResult.getId());
    }

    @Override
    public boolean isStatusUpdateCommand() {
        return false;
    }

    @Override
    public SleepTimer onCommandResult(Map<String, String> results) {
        // The map is passed on whole, including null values for bridges that failed.
        sleepTimer.setIdsByBridge(results);
        return sleepTimer;
    }

    @Override
    public void onResultProcessed(SleepTimer sleepTimer) {
        if (listener != null) {
            listener.onTimerCreated(sleepTimer);
        }
    }

    private String createSceneOnBridge(BridgeData bridge) throws IOException {
        logger.debug("Creating scene for sleep timer");
        final List<BridgeResponse> responses = CommandHelpers.createSceneOnBridge(bridge, generateSceneData(bridge.getSerialNumber()));
        if (responses == null) return null;
        String sceneId = null;
        for (BridgeResponse response : responses) {
            if (response.isSuccess()) {
                sceneId = (String) response.getSuccessResult("id");
            }
        }
        if (sceneId == null) return null;
        // Every light gets the same shared config through its own update call.
        final List<LightData> lights = getLightsOnBridge(bridge.getSerialNumber());
        for (LightData light : lights) {
            CommandHelpers.updateLightInScene(bridge, sceneId, light.getId(), lightConfig);
        }
        return sceneId;
    }

    private SceneData generateSceneData(String bridgeSerial) {
        final List<LightData> lights = getLightsOnBridge(bridgeSerial);
        final String[] lightIds = new String[lights.size()];
        for (int i = 0; i < lights.size(); i++) {
            lightIds[i] = String.valueOf(lights.get(i).getId());
        }
        final SceneAppData appData = new SceneAppData();
        appData.setData("HuePowerSch");
        appData.setVersion(1);
        final SceneData sceneData = new SceneData("Sleep timer", lightIds);
        sceneData.setRecycle(true);
        sceneData.setAppData(appData);
        return sceneData;
    }

    private List<LightData> getLightsOnBridge(String bridgeSerial) {
        // Reads the lights from the cache again on each call and keeps those whose bridge serial
        // matches. It runs twice per bridge: once for the scene's light list and once for the
        // per-light updates.
        final List<LightData> lights = memCache.getCache().getLights(sleepTimer.getLightIds());
        final List<LightData> lightsOnBridge = new ArrayList<>();
        for (LightData light : lights) {
            if (light.getBridgeSerialNumber().equals(bridgeSerial)) {
                lightsOnBridge.add(light);
            }
        }
        return lightsOnBridge;
    }

    private BridgeScheduleInfo generateScheduleInfo(String username, String sceneId) {
        final ScheduleCommand command = new ScheduleCommand(username);
        command.setScene(sceneId);
        final BridgeScheduleInfo info = new BridgeScheduleInfo();
        info.setName("Sleep timer");
        info.setDescription("Sleep timer");
        info.setTimePattern(timePattern);
        info.setCommand(command);
        // The start time is set to null, so the timing comes from the timer pattern built in the
        // constructor.
        info.setStartTime(null);
        return info;
    }
}
