/*
 * Renames a bridge and optionally changes its IP address, writing the change into the cache first
 * and then sending it to the bridge. The bridge read in the constructor is both the only target
 * and the source of the name and address that onCommandResult writes back when the request fails
 * or the bridge rejects a field. Every cache save reads the active serials before saving and sets
 * them again after. Any rollback ends in a cache notification and an active bridge refresh.
 */
package com.fenmetro.huesdk.command;

import com.fenmetro.huesdk.MemCache;
import com.fenmetro.huesdk.data.bridge.BridgeConfigurationData;
import com.fenmetro.huesdk.data.bridge.BridgeData;
import com.fenmetro.huesdk.data.bridge.BridgeResponse;
import com.fenmetro.huesdk.utils.Logger;
import com.fenmetro.huesdk.utils.Utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import retrofit2.Response;

public class ChangeBridgeConfigurationCommand implements HueCommand<List<BridgeResponse>, Boolean> {

    private static final Logger logger = Logger.create(ChangeBridgeConfigurationCommand.class);

    private final MemCache memCache;
    private final BridgeData bridge;
    private final BridgeConfigurationData config;

    public ChangeBridgeConfigurationCommand(String serial, MemCache memCache, BridgeConfigurationData config) {
        this.memCache = memCache;
        this.config = config;
        // Looked up once here; its name and IP address are the values restored on failure.
        this.bridge = memCache.getCache().getBridgeBySerial(serial);
    }

    @Override
    public List<BridgeData> getTargets() {
        return Collections.singletonList(bridge);
    }

    @Override
    public boolean onPreExecute() {
        // Reads the bridge from the cache again so the optimistic values land on the cached
        // record; a null IP in the config leaves the address as it was.
        BridgeData data = memCache.getCache().getBridgeBySerial(bridge.getSerialNumber());
        data.setFriendlyName(config.getName());
        if (config.getIpAddress() != null) data.setIpAddress(config.getIpAddress());
        // saveBridge replaces the row and so clears its active flag: the active list is set again.
        List<String> activeSerials = Arrays.asList(memCache.getActiveBridgeSerials());
        memCache.getCache().saveBridge(data);
        memCache.getCache().setActiveBridges(activeSerials);
        return true;
    }

    @Override
    public List<BridgeResponse> executeOnBridge(BridgeData bridge) throws Exception {
        // A target with a different serial gets no request and yields null.
        if (!this.bridge.getSerialNumber().equals(bridge.getSerialNumber())) {
            return null;
        }

        logger.debug("Changing bridge configuration for bridge %s", bridge.getSerialNumber());
        Response<List<BridgeResponse>> response = Utils
                .createServiceForBridge(bridge)
                .updateBridgeConfig(bridge.getUsername(), config)
                .execute();
        // A non-2xx reply yields null, which onCommandResult treats as a full failure; exceptions
        // from the call propagate to the queue.
        if(!response.isSuccessful()) return null;
        return response.body();
    }

    @Override
    public Boolean onCommandResult(Map<String, List<BridgeResponse>> results) {
        List<BridgeResponse> result = results.get(bridge.getSerialNumber());
        BridgeData data = memCache.getCache().getBridgeBySerial(bridge.getSerialNumber());

        boolean wasChanged = false;

        // No response list for this serial reverts both the name and the IP address.
        if(result == null) {
            data.setFriendlyName(bridge.getFriendlyName());
            data.setIpAddress(bridge.getIpAddress());
            wasChanged = true;
        } else {
            for (BridgeResponse response: result) {
                // Only failed entries for the name or IP path revert that one field. For example,
                // a success for the name plus an error on /config/ipaddress restores just the old
                // address.
                if (!response.isSuccess()) {
                    if(response.refersTo("/config/name")) {
                        data.setFriendlyName(bridge.getFriendlyName());
                        wasChanged = true;
                    } else if(response.refersTo("/config/ipaddress")) {
                        data.setIpAddress(bridge.getIpAddress());
                        wasChanged = true;
                    }
                }
            }
        }

        // The cache is saved only when a field was reverted, and the returned flag drives
        // onResultProcessed.
        if(wasChanged) {
            List<String> activeSerials = Arrays.asList(memCache.getActiveBridgeSerials());
            memCache.getCache().saveBridge(data);
            memCache.getCache().setActiveBridges(activeSerials);
        }
        return wasChanged;
    }

    @Override
    public void onResultProcessed(Boolean result) {
        if(result) {
            memCache.notifyCacheUpdate();
            memCache.refreshActiveBridges();
        }
    }

    @Override
    public boolean isStatusUpdateCommand() {
        return false;
    }
}
