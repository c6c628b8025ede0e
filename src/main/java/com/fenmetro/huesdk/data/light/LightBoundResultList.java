/*
 * Pairs a light's unique id with the bridge responses for that light, held in public final fields
 * that keep the list reference as passed.
 */
package com.fenmetro.huesdk.data.light;

import com.fenmetro.huesdk.data.bridge.BridgeResponse;

import java.util.List;

public class LightBoundResultList {
    public final String lightUniqueId;
    public final List<BridgeResponse> responses;

    public LightBoundResultList(String uniqueId, List<BridgeResponse> responses) {
        this.lightUniqueId = uniqueId;
        this.responses = responses;
    }
}
