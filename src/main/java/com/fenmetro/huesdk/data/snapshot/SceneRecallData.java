package com.fenmetro.huesdk.data.snapshot;

import com.google.gson.annotations.SerializedName;

/**
 * Wrapper class for recalling a scene.
 */
public class SceneRecallData {

    /**
     * Serialized as a single "scene" field holding the bridge scene id.
     */
    @SerializedName("scene")
    public final String sceneId;

    public SceneRecallData(String sceneId) {
        this.sceneId = sceneId;
    }
}
