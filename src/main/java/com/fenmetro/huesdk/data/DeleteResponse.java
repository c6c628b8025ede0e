/*
 * Holds one entry of a bridge delete reply, which Gson fills with either a success string or an
 * error object. isSuccess decides which of the two is meaningful. refersTo rebuilds the resource
 * path for a group, light or scene id and compares it with that field, so a caller can match each
 * reply entry to the item it asked to delete.
 */
package com.fenmetro.huesdk.data;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public class DeleteResponse {

    @SerializedName("success")
    private String successMessage;

    @SerializedName("error")
    private ErrorData error;

    /**
     * Success is inferred only from the absence of an error block; successMessage itself is not
     * checked.
     */
    public boolean isSuccess() {
        return error == null;
    }

    /**
     * Example: refersTo(3, true) checks the path /groups/3 and refersTo(3, false) checks
     * /lights/3; scenes need the String overload.
     */
    public boolean refersTo(int mId, boolean isGroup) {
        return refersTo(String.valueOf(mId), isGroup ? DeletedType.Group : DeletedType.Light);
    }

    public boolean refersTo(String id, DeletedType type) {
        String address = null;
        switch (type) {
            case Group:
                address = String.format(Locale.ENGLISH, "/groups/%s", id);
                break;

            case Light:
                address = String.format(Locale.ENGLISH, "/lights/%s", id);
                break;

            case Scene:
                address = String.format(Locale.ENGLISH, "/scenes/%s", id);
                break;
        }

        // On success the bridge text must match exactly, e.g. id 5 as Light must equal "/lights/5
        // deleted"; on failure only the error's address is compared.
        if (isSuccess() || address == null) {
            String deletedMessage = String.format(Locale.ENGLISH, "%s deleted", address);
            return successMessage.equals(deletedMessage);
        } else {
            return error.address.equals(address);
        }
    }

    @Override
    public String toString() {
        if (isSuccess()) {
            return "DeleteResponse{" +
                    "successMessage='" + successMessage + '\'' +
                    '}';
        } else {
            return error.toString();
        }
    }

    /**
     * Mirrors the bridge's error object; refersTo reads only address, and the other fields are
     * used only by toString.
     */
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

    public enum DeletedType {
        Group,
        Light,
        Scene
    }
}
