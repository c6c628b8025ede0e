/*
 * Holds one bridge entry from a JSON discovery response, with fields mapped through Gson names;
 * toSearchResult keeps only the id and internal IP address.
 */
package com.fenmetro.huesdk.utils;

import com.google.gson.annotations.SerializedName;
import com.fenmetro.huesdk.data.bridge.BridgeSearchResult;

class NUPNPResult {
    @SerializedName("id") private String bridgeIp;
    @SerializedName("name") private String name;
    @SerializedName("internalipaddress") private String ipAddress;
    @SerializedName("macaddress") private String macAddress;

    public BridgeSearchResult toSearchResult() {
        return new BridgeSearchResult(bridgeIp, ipAddress);
    }
}
