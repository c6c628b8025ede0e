/*
 * Deletes one light. It is removed from the cache first, and the delete request then goes to the
 * bridge that owns it. onCommandResult puts the light captured at construction back into the cache
 * when the request failed or the bridge reported an error for that light's id. onResultProcessed
 * notifies cache listeners only when the light was restored.
 */
package com.fenmetro.huesdk.command.lights;

import com.fenmetro.huesdk.MemCache;
import com.fenmetro.huesdk.command.HueCommand;
import com.fenmetro.huesdk.data.DeleteResponse;
import com.fenmetro.huesdk.data.bridge.BridgeData;
import com.fenmetro.huesdk.data.light.LightData;
import com.fenmetro.huesdk.utils.Logger;
import com.fenmetro.huesdk.utils.Utils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

public class DeleteLightCommand implements HueCommand<List<DeleteResponse>, Boolean> {

    private final static Logger logger = Logger.create(DeleteLightCommand.class);

    private final MemCache memCache;
    private final LightData lightData;
    private final BridgeData bridgeData;

    /**
     * Throws IllegalArgumentException at once for an unknown unique id, so the other methods can
     * rely on lightData being non-null.
     */
    public DeleteLightCommand(String lightUniqueId, MemCache memCache) {
        this.memCache = memCache;
        this.lightData = memCache.getCache().getLight(lightUniqueId);
        if (this.lightData == null) {
            throw new IllegalArgumentException("No light with id " + lightUniqueId + " found"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        this.bridgeData = memCache.getCache().getBridgeBySerial(lightData.getBridgeSerialNumber());
    }

    @Override
    public List<BridgeData> getTargets() {
        return Collections.singletonList(bridgeData);
    }

    @Override
    public boolean onPreExecute() {
        memCache.getCache().deleteLight(lightData.getUniqueId());
        return true;
    }

    @Override
    public List<DeleteResponse> executeOnBridge(BridgeData bridgeData) throws Exception {
        // Calls for any bridge other than the light's own return null without a request; the
        // request itself uses this.bridgeData, which at this point is the same bridge.
        if (!bridgeData.getSerialNumber().equals(this.bridgeData.getSerialNumber())) {
            return null;
        }
        logger.debug("Deleting light %s", lightData.getUniqueId()); //$NON-NLS-1$
        Response<List<DeleteResponse>> response = Utils.createServiceForBridge(this.bridgeData)
                .deleteLight(this.bridgeData.getUsername(), lightData.getId()).execute();
        if (!response.isSuccessful()) {
            return null;
        }
        return response.body();
    }

    @Override
    public Boolean onCommandResult(Map<String, List<DeleteResponse>> bridgeResponses) {
        List<DeleteResponse> responses = bridgeResponses.get(bridgeData.getSerialNumber());
        // Starts as true so that a null or missing result restores the light. When replies exist,
        // only an unsuccessful one that refers to the light's id restores it.
        boolean changed = true;

        // put the light back into the cache unless the bridge confirmed the deletion
        if (responses != null) {
            changed = false;
            for (DeleteResponse response : responses) {
                if (!response.isSuccess() && response.refersTo(lightData.getId(), false)) {
                    changed = true;
                }
            }
        }

        if (changed) {
            memCache.getCache().updateLight(lightData, false);
        }
        return changed;
    }

    @Override
    public void onResultProcessed(Boolean changed) {
        if (changed) {
            memCache.notifyCacheUpdate();
        }
    }

    @Override
    public boolean isStatusUpdateCommand() {
        return false;
    }
}
