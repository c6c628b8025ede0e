package com.fenmetro.huesdk.data.snapshot;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Wrapper class for all scene specific attributes, currently all on top level.
 */
public class SceneData {

    @SerializedName("name")
    final String name;

    @SerializedName("lightstates")
    Map<String, SceneLightConfig> lightConfig;

    @SerializedName("lights")
    final String[] lights;

    /**
     * Boxed so an unset value stays null and Gson leaves it out of the request.
     */
    @SerializedName("recycle")
    Boolean recycle;

    @SerializedName("transitiontime")
    Integer transitionTime;

    @SerializedName("appdata")
    SceneAppData appData;

    @SerializedName("picture")
    String picture;

    public SceneData(String name, String[] lights){
        this.name = name;
        this.lights = lights;
    }

    public void setRecycle(Boolean recycle) {
        this.recycle = recycle;
    }

    public void setTransitionTime(Integer transitionTime) {
        this.transitionTime = transitionTime;
    }

    public void setAppData(SceneAppData appData) {
        this.appData = appData;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    /**
     * Converting data from scene appData to boolean.
     * @return true if there is an appData field that marks the scene as public, false in all other cases.
     */
    public boolean isPublic() {
        // A scene without appData counts as private.
        return (appData == null) ? false : appData.isPublic();
    }

    public void setPublic(boolean isPublic) {
        // Creates appData on demand so a freshly built scene can be marked.
        if (appData == null) {
            appData = new SceneAppData();
        }
        appData.setData(isPublic ? "HuePowerPublic" : "HuePowerPrivate");
    }

    // Non-bridge attributes to be kept in memory. Includes the scene id.

    private transient String sceneId;

    public String getSceneId() {
        return sceneId;
    }

    public void setSceneId(String sceneId) {
        this.sceneId = sceneId;
    }

    public String getName() {
        return name;
    }

    public List<Integer> getLightIds() {
        // Uses the lights array. Each entry must be a numeric string or parseInt throws.
        List<Integer> ids = new ArrayList<>();
        for (String id : lights) {
            ids.add(Integer.parseInt(id));
        }
        return ids;
    }

    public int[] getLightIdsArray() {
        // Uses the lightstates keys rather than the lights array, in the map's iteration order.
        // lightConfig must be non-null.
        int[] ids = new int[lightConfig.size()];
        Iterator<String> iterator = lightConfig.keySet().iterator();
        int index = 0;
        while (iterator.hasNext()) {
            ids[index] = Integer.parseInt(iterator.next());
            index++;
        }
        return ids;
    }

    public Map<String, SceneLightConfig> getLightConfig() {
        return lightConfig;
    }


}
