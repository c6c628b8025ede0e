/*
 * Collects device ids for a light search request, which Gson serializes under the key deviceid,
 * and caps the list at 10 entries.
 */
package com.fenmetro.huesdk.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class LightSearchData {

    @SerializedName("deviceid")
    private List<String> deviceIds = new ArrayList<>();


    public void addDeviceId(String id) {
        // The check runs before the add, so once 10 ids are stored the 11th is rejected and the
        // list stays at 10.
        if (deviceIds.size() >= 10) {
            throw new IllegalStateException("Only 10 id could be added at a time");
        }

        deviceIds.add(id);
    }

    public boolean removeDeviceId(String id) {
        return deviceIds.remove(id);
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<String> getDeviceIds() {
        return deviceIds;
    }

    public void setDeviceIds(List<String> ids) {
        // A null list skips the size check and is stored as is.
        if (ids != null) {
            if (ids.size() > 10) {
                throw new IllegalStateException("Only 10 id could be added at a time");
            }
        }

        deviceIds = ids;
    }
}
