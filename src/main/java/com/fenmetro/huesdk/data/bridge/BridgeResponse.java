package com.fenmetro.huesdk.data.bridge;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * One entry of a bridge reply list. success maps a resource path to its new value; error carries
 * the path that failed.
 */
public class BridgeResponse {
    @SerializedName("success")
    Map<String, Object> success;

    @SerializedName("error")
    ErrorData error;

    /**
     * success is not checked, so an entry with neither part counts as success.
     */
    public boolean isSuccess() {
        return error == null;
    }

    /**
     * Checks if the result from this request is for the given address
     *
     * @param address path for value e.g. /lights/1/state/bri
     * @return true if the address is contained in this request
     */
    public boolean refersTo(String address) {
        // On success the keys must match exactly, for example "/lights/1/state/bri". On error the
        // address must match exactly.
        if (isSuccess()) {
            return success.containsKey(address);
        } else {
            return error.address.equals(address);
        }
    }

    /**
     * Gets the result for the passed address key
     *
     * @param address the key; e.g. /lights/1/state/bri
     * @return the result
     */
    public Object getSuccessResult(String address) {
        // Returns null when the key is absent; throws only for an error entry.
        if (isSuccess()) {
            return success.get(address);
        } else {
            throw new IllegalStateException("The request has failed, cannot read key " + address);
        }
    }

    @Override
    public String toString() {
        if (isSuccess()) {
            return "BridgeResponse{" +
                    "success: " + success +
                    '}';
        } else {
            return error.toString();
        }
    }

    private static class ErrorData {
        @SerializedName("type")
        int type;

        @SerializedName("address")
        String address;

        @SerializedName("description")
        String description;

        @Override
        public String toString() {
            return "ErrorData{" +
                    "type=" + type +
                    ", address='" + address + '\'' +
                    ", description='" + description + '\'' +
                    '}';
        }
    }
}
