/*
 * Starts a light search on one bridge, or adds specific devices when the search data carries
 * device ids, after first checking that no scan is already running there. It touches no cache:
 * onPreExecute returns false, and onCommandResult ignores the replies and returns null.
 */
package com.fenmetro.huesdk.command.lights;

import com.google.common.base.Joiner;
import com.fenmetro.huesdk.MemCache;
import com.fenmetro.huesdk.command.HueCommand;
import com.fenmetro.huesdk.data.LightSearchData;
import com.fenmetro.huesdk.data.bridge.BridgeData;
import com.fenmetro.huesdk.data.bridge.BridgeResponse;
import com.fenmetro.huesdk.data.light.NewLightData;
import com.fenmetro.huesdk.utils.BridgeCommunicationService;
import com.fenmetro.huesdk.utils.Logger;
import com.fenmetro.huesdk.utils.Utils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

public class SearchForLightsCommand implements HueCommand<List<BridgeResponse>, Void> {

    private final static Logger logger = Logger.create(SearchForLightsCommand.class);
    private final LightSearchData lightSearchData;
    private final BridgeData bridge;

    public SearchForLightsCommand(String bridgeSerial, MemCache memCache, LightSearchData lightSearchData) {
        this.lightSearchData = lightSearchData;
        this.bridge = memCache.getCache().getBridgeBySerial(bridgeSerial);
    }

    @Override
    public Void onCommandResult(Map<String, List<BridgeResponse>> bridgeData) {
        return null;
    }

    @Override
    public void onResultProcessed(Void aVoid) {
        // nothing to do here
    }

    @Override
    public boolean onPreExecute() {
        return false;
    }

    @Override
    public List<BridgeData> getTargets() {
        return Collections.singletonList(bridge);
    }

    @Override
    public List<BridgeResponse> executeOnBridge(BridgeData bridgeData) throws Exception {
        // Only the bridge resolved in the constructor is addressed; other bridges return null
        // without a request.
        if (!this.bridge.getSerialNumber().equals(bridgeData.getSerialNumber())) {
            return null;
        }
        // A null device id list means a general search; otherwise the ids are joined with commas
        // for the log line only. The same search data is sent in both cases.
        if (lightSearchData.getDeviceIds() == null) {
            logger.debug("Searching for lights on bridge %s", bridgeData.getBridgeId()); //$NON-NLS-1$
        } else {
            logger.debug("Adding light(s) [%s] on bridge %s", Joiner.on(',').join(lightSearchData.getDeviceIds()), bridgeData.getBridgeId()); //$NON-NLS-1$
        }
        BridgeCommunicationService service = Utils.createServiceForBridge(bridgeData);
        // first make sure there's no active scan running!
        Response<NewLightData> checkResponse = service.getNewLights(bridgeData.getUsername()).execute();
        // When a scan is already running, nothing new is started and null is returned. If the
        // check request itself fails, the search is still sent.
        if (checkResponse.isSuccessful() && checkResponse.body().isScanRunning()) {
            return null;
        }
        Response<List<BridgeResponse>> response = service.searchForLights(bridgeData.getUsername(), lightSearchData)
                .execute();
        if (!response.isSuccessful()) {
            return null;
        }
        return response.body();
    }

    @Override
    public boolean isStatusUpdateCommand() {
        return false;
    }
}
