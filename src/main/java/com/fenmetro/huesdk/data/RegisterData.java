/*
 * Registration request body whose single field Gson writes as devicetype.
 */
package com.fenmetro.huesdk.data;

import com.google.gson.annotations.SerializedName;

public class RegisterData {
    @SerializedName("devicetype")
    public final String deviceType;

    public RegisterData(String device) {
        deviceType = device;
    }
}
