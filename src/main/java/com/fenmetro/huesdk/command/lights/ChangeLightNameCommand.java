/*
 * Renames one light optimistically and puts the old name back if the bridge does not accept the
 * new one. The light and its bridge are looked up once by unique id in the constructor, and that
 * light object later supplies the old name. onPreExecute stores a renamed copy in the cache, and
 * executeOnBridge sends only the name to the light's bridge. onCommandResult writes the old name
 * back when the request failed or the bridge reported an error for the name attribute.
 * onResultProcessed notifies cache listeners only when such a revert was written.
 */
package com.fenmetro.huesdk.command.lights;

import com.fenmetro.huesdk.MemCache;
import com.fenmetro.huesdk.command.HueCommand;
import com.fenmetro.huesdk.data.bridge.BridgeData;
import com.fenmetro.huesdk.data.bridge.BridgeResponse;
import com.fenmetro.huesdk.data.light.LightData;
import com.fenmetro.huesdk.utils.Utils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

public class ChangeLightNameCommand implements HueCommand<List<BridgeResponse>, Boolean> {

    private final MemCache memCache;
    private final LightData lightData;
    private final BridgeData bridgeData;
    private final String newName;

    public ChangeLightNameCommand(MemCache memCache, String lightUniqueId, String newName) {
        this.memCache = memCache;
        this.newName = newName;
        this.lightData = memCache.getCache().getLight(lightUniqueId);
        this.bridgeData = memCache.getCache().getBridgeForLight(lightUniqueId);
    }

    @Override
    public List<BridgeData> getTargets() {
        return Collections.singletonList(bridgeData);
    }

    @Override
    public boolean onPreExecute() {
        LightData copy = lightData.copy();
        copy.setName(newName);
        memCache.getCache().updateLight(copy, false);
        return true;
    }

    @Override
    public List<BridgeResponse> executeOnBridge(BridgeData bridgeData) throws Exception {
        // Only the bridge captured in the constructor is addressed; any other bridge returns null
        // without sending a request.
        if (!bridgeData.getSerialNumber().equals(this.bridgeData.getSerialNumber())) {
            return null;
        }
        // send only the name attribute to the bridge
        LightData updateData = LightData.getEmpty();
        updateData.setName(newName);
        // The REST path uses the light's getId, while the cache lookups use getUniqueId.
        Response<List<BridgeResponse>> response = Utils.createServiceForBridge(bridgeData)
                .setLightAttribute(bridgeData.getUsername(), lightData.getId(), updateData)
                .execute();
        if (!response.isSuccessful()) {
            return null;
        }
        return response.body();
    }

    @Override
    public Boolean onCommandResult(Map<String, List<BridgeResponse>> bridgeResponses) {
        // A null entry covers both a non-success HTTP reply and a missing result for this bridge,
        // and it restores the old name. Otherwise only an error whose path is the name attribute,
        // for example /lights/3/name for id 3, restores it. With no such error the cache already
        // holds the new name from onPreExecute, so nothing is written.
        List<BridgeResponse> responses = bridgeResponses.get(bridgeData.getSerialNumber());
        LightData copy = lightData.copy();
        copy.setName(newName);
        boolean changed = true;

        if (responses == null) {
            // revert update
            copy.setName(lightData.getName());
        } else {
            changed = false;
            for (BridgeResponse response : responses) {
                if (!response.isSuccess() && response.refersTo("/lights/" + copy.getId() + "/name")) { //$NON-NLS-1$ //$NON-NLS-2$
                    copy.setName(lightData.getName());
                    changed = true;
                }
            }
        }

        if (changed) {
            memCache.getCache().updateLight(copy, false);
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
