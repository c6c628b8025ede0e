/*
 * Gson target for a bridge's reply to a schedule create; a present "success" object means the
 * create succeeded.
 */
package com.fenmetro.huesdk.data.schedule;

import com.google.gson.annotations.SerializedName;

public class ScheduleCreateResult {
    @SerializedName("success")
    SuccessResult successResult;

    /**
     * Call only when isSuccess is true. The id must be a decimal integer string, or parseInt
     * throws.
     */
    public int getId() {
        return Integer.parseInt(successResult.id);
    }

    public boolean isSuccess() {
        return this.successResult != null;
    }

    private static class SuccessResult {
        @SerializedName("id")
        String id;
    }
}
