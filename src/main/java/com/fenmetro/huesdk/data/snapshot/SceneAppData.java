package com.fenmetro.huesdk.data.snapshot;

import com.google.gson.annotations.SerializedName;

/**
 * The scene's "appdata" object. data carries the app's marker, "HuePowerPublic" for a public
 * snapshot and "HuePowerPrivate" for one created by this device.
 */
public class SceneAppData {

    private static final String PUBLIC_MARKER = "HuePowerPublic";

    @SerializedName("data")
    String data;

    @SerializedName("version")
    int version;

    public void setData(String data) {
        this.data = data;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Any other data, or none, counts as private.
     */
    public boolean isPublic() {
        return PUBLIC_MARKER.equals(data);
    }
}
