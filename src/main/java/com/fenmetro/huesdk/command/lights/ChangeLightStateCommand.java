/*
 * Applies one state change to several lights that may sit on different bridges, then rolls back
 * whatever the bridges reject. The constructor loads the lights by unique id and keeps them for
 * reference, and it picks each active bridge that owns at least one of them as a target.
 * onPreExecute writes the generated state into the cached lights, and executeOnBridge sends one
 * state request per light on that bridge. onCommandResult compares each reply with the kept lights
 * and restores either the whole state or single attributes in the cache. A cache notification
 * follows only if something was restored.
 */
package com.fenmetro.huesdk.command.lights;

import com.fenmetro.huesdk.MemCache;
import com.fenmetro.huesdk.command.HueCommand;
import com.fenmetro.huesdk.data.StateCommandData;
import com.fenmetro.huesdk.data.bridge.BridgeData;
import com.fenmetro.huesdk.data.bridge.BridgeResponse;
import com.fenmetro.huesdk.data.light.LightBoundResultList;
import com.fenmetro.huesdk.data.light.LightData;
import com.fenmetro.huesdk.data.light.LightState;
import com.fenmetro.huesdk.utils.BridgeCommunicationService;
import com.fenmetro.huesdk.utils.Logger;
import com.fenmetro.huesdk.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

public class ChangeLightStateCommand implements HueCommand<List<LightBoundResultList>, Boolean> {

    private final static Logger logger = Logger.create(ChangeLightStateCommand.class);
    /**
     * Holds each active bridge that owns at least one light of this command, listed once.
     */
    private final List<BridgeData> bridges;
    /**
     * Holds the lights as loaded at construction; they select the lights for each bridge and
     * supply the values restored on failure.
     */
    private final List<LightData> lights;
    private final StateCommandData commandData;
    private final MemCache memCache;

    public ChangeLightStateCommand(MemCache memCache, StateCommandData commandData, String... lightUniqueIds) {
        this.memCache = memCache;
        this.commandData = commandData;
        this.lights = memCache.getCache().getLights(lightUniqueIds);

        final List<BridgeData> activeBridges = memCache.getActiveBridges();
        this.bridges = new ArrayList<>();
        for (BridgeData bridgeData : activeBridges) {
            for (LightData lightData : lights) {
                // The break stops at the first matching light, so a bridge with several lights is
                // added only once. Bridges that are not active never become targets, so their
                // lights get no request.
                if (lightData.getBridgeSerialNumber().equals(bridgeData.getSerialNumber())) {
                    bridges.add(bridgeData);
                    break;
                }
            }
        }
    }

    @Override
    public List<BridgeData> getTargets() {
        return bridges;
    }

    @Override
    public boolean onPreExecute() {
        // apply the new state to the cached lights before sending it to the bridge
        List<String> updateData = new ArrayList<>();
        for (LightData light : lights) {
            updateData.add(light.getUniqueId());
        }
        // The lights are fetched again from the cache by unique id, the new state is set on the
        // fetched objects, and those objects are written back. generateState gets true here and
        // false in executeForLight.
        final List<LightData> lightsToUpdate = memCache.getCache().getLights(updateData);
        for (LightData light : lightsToUpdate) {
            LightState toUpdate = commandData.generateState(light, true);
            light.setState(toUpdate);
        }
        memCache.getCache().updateLights(lightsToUpdate, false);
        return true;
    }

    @Override
    public List<LightBoundResultList> executeOnBridge(BridgeData bridgeData) throws Exception {
        final ArrayList<LightBoundResultList> lightBoundResultLists = new ArrayList<>();
        final BridgeCommunicationService service = Utils.createServiceForBridge(bridgeData);
        // Only lights whose bridge serial matches this bridge are sent, one request each in list
        // order, giving one result entry per such light.
        for (LightData light : lights) {
            if (light.getBridgeSerialNumber().equals(bridgeData.getSerialNumber())) {
                lightBoundResultLists.add(executeForLight(service, light, bridgeData.getUsername()));
            }
        }
        return lightBoundResultLists;
    }

    /**
     * A non-success HTTP reply becomes a result with null responses, which processResults treats
     * as a failure of the whole light state.
     */
    private LightBoundResultList executeForLight(BridgeCommunicationService service, LightData light, String username) throws Exception {
        // transform the state data from this command to something the rest api understands
        LightState stateData = commandData.generateState(light, false);
        logger.debug("Updating light %s to %s", light.getUniqueId(), stateData); //$NON-NLS-1$
        Response<List<BridgeResponse>> response = service.setLightState(username, light.getId(), stateData).execute();
        if (!response.isSuccessful()) {
            return new LightBoundResultList(light.getUniqueId(), null);
        } else {
            return new LightBoundResultList(light.getUniqueId(), response.body());
        }
    }

    @Override
    public Boolean onCommandResult(Map<String, List<LightBoundResultList>> bridgeResponses) {
        boolean changed = false;
        final Iterator<Map.Entry<String, List<LightBoundResultList>>> iterator = bridgeResponses.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<String, List<LightBoundResultList>> entry = iterator.next();
            // processResults runs for every bridge before changed is tested, so each bridge's
            // reverts are applied even after an earlier bridge has already reported a change.
            boolean current = processResults(entry.getValue());
            if (current || changed) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public void onResultProcessed(Boolean changed) {
        if (changed) {
            memCache.notifyCacheUpdate();
        }
    }

    private boolean processResults(List<LightBoundResultList> lightBoundResultLists) {
        List<LightData> updatedLights = new ArrayList<>();
        for (LightBoundResultList lightBoundResultList : lightBoundResultLists) {
            // find the light this response refers to.
            LightData currentLightData = memCache.getCache().getLight(lightBoundResultList.lightUniqueId);
            final LightData originalLight = getOriginalLight(lightBoundResultList.lightUniqueId);
            if (originalLight == null) {
                // the light is not part of this command, so don't process!
                continue;
            }
            if (lightBoundResultList.responses == null) {
                // the request failed, revert to the whole original state
                currentLightData.setState(originalLight.getState());
                updatedLights.add(currentLightData);
                logger.debug("Reverting light %s to original state", lightBoundResultList.lightUniqueId); //$NON-NLS-1$
                continue;
            }

            // Any error response marks the light as changed and causes a write back, even when its
            // path matches none of the attributes that processUnsuccessfulResult checks.
            boolean changed = false;
            for (BridgeResponse response : lightBoundResultList.responses) {
                if (!response.isSuccess()) {
                    changed = true;
                    processUnsuccessfulResult(currentLightData, originalLight, response);
                }
            }
            if (changed) {
                updatedLights.add(currentLightData);
            }
        }

        if (!updatedLights.isEmpty()) {
            memCache.getCache().updateLights(updatedLights, false);
        }

        // True when at least one light was restored in the cache; onCommandResult combines this
        // across bridges.
        return !updatedLights.isEmpty();
    }

    /**
     * Does a linear search of the constructor's lights by unique id and returns null when the id
     * is not part of this command.
     */
    private LightData getOriginalLight(String uniqueId) {
        for (LightData light : lights) {
            if (light.getUniqueId().equals(uniqueId)) {
                return light;
            }
        }
        return null;
    }

    private void processUnsuccessfulResult(LightData currentLightData, LightData originalLight, BridgeResponse response) {
        // Restores only the attribute that the error names. For light id 5, an error on
        // /lights/5/state/bri restores brightness alone, while errors on hue, sat, xy or ct also
        // restore the color mode. The paths are tested in this order and the first match wins.
        String path = "/lights/" + currentLightData.getId() + "/state/";
        if (response.refersTo(path + "on")) {
            currentLightData.setTurnedOn(originalLight.isTurnedOn());
        } else if (response.refersTo(path + "bri")) {
            currentLightData.setBrightness(originalLight.getBrightness());
        } else if (response.refersTo(path + "hue")) {
            currentLightData.setHue(originalLight.getHue());
            // also restore the color mode
            currentLightData.setColorMode(originalLight.getColorMode());
        } else if (response.refersTo(path + "sat")) {
            currentLightData.setSaturation(originalLight.getSaturation());
            // also restore the color mode
            currentLightData.setColorMode(originalLight.getColorMode());
        } else if (response.refersTo(path + "effect")) {
            currentLightData.setEffect(originalLight.getEffect());
        } else if (response.refersTo(path + "xy")) {
            currentLightData.setXy(originalLight.getXy());
            // also restore the color mode
            currentLightData.setColorMode(originalLight.getColorMode());
        } else if (response.refersTo(path + "ct")) {
            currentLightData.setCt(originalLight.getCt());
            // also restore the color mode
            currentLightData.setColorMode(originalLight.getColorMode());
        } else if (response.refersTo(path + "alert")) {
            currentLightData.setAlert(originalLight.getAlert());
        } else if (response.refersTo(path + "colormode")) {
            currentLightData.setColorMode(originalLight.getColorMode());
        }
    }

    @Override
    public boolean isStatusUpdateCommand() {
        return false;
    }
}
