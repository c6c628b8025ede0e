/*
 * Immutable request body for creating a group, which Gson writes with the keys lights, type, class
 * and name.
 */
package com.fenmetro.huesdk.data.group;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GroupCreateData {

    /**
     * Light ids are kept as strings, the same form GroupData stores.
     */
    @SerializedName("lights")
    public final List<String> lightIds;
    @SerializedName("type")
    public final String type;
    @SerializedName("class")
    public final String groupClass;
    @SerializedName("name")
    public final String name;

    public GroupCreateData(List<String> lightIds, String type, String groupClass, String name) {
        this.lightIds = lightIds;
        this.type = type;
        this.groupClass = groupClass;
        this.name = name;
    }
}
