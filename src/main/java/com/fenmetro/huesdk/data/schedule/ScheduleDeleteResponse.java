/*
 * Gson target for a delete reply, holding "success" as a string.
 */
package com.fenmetro.huesdk.data.schedule;

import com.google.gson.annotations.SerializedName;

public class ScheduleDeleteResponse {
    @SerializedName("success")
    String success;
}
