/*
 * Parses one entry of the bridge's registration reply: either a success object carrying the new
 * username or an error object.
 */
package com.fenmetro.huesdk.data;

import com.google.gson.annotations.SerializedName;

public class RegisterResponse {
    @SerializedName("success")
    private SuccessResponse successResponse;

    @SerializedName("error")
    private ErrorResponse errorResponse;

    /**
     * Only the error block decides success, so a reply with neither block still counts as
     * successful.
     */
    public boolean isSuccess() {
        return errorResponse == null;
    }

    /**
     * Returns null whenever no success object was parsed, including on error replies.
     */
    public String getUsername() {
        if (successResponse != null) {
            return successResponse.username;
        } else {
            return null;
        }
    }


    private class SuccessResponse {
        @SerializedName("username")
        String username;
    }

    private static class ErrorResponse {
        @SerializedName("type")
        int type;

        @SerializedName("address")
        String address;

        @SerializedName("description")
        String description;
    }
}
