/*
 * Holds a saved light snapshot: an app-side id, a name, the captured lights, a list position, a
 * public flag and the scene id it has on each bridge. The turned-on queries derive lists from the
 * stored lights, isTurnedOn compares them against the lights seen now, and compareTo orders
 * snapshots by list position and then by name. equals compares the id, the name, the bridge map
 * and the lights; it first sorts both light lists in place, so it reorders the stored lights.
 */
package com.fenmetro.huesdk.data.snapshot;

import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;

import com.fenmetro.huesdk.data.light.LightData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Contains scene specific attributes such as meta data, not bridge related data.
 */
public class SnapshotData implements Comparable<SnapshotData> {

    /**
     * App-side id, separate from the per-bridge scene ids; the no-argument constructor fills it
     * with a random UUID.
     */
    private String id;

    // Hue bridge specific scene ids, keyed by bridge serial.
    private Map<String, String> sceneIdsByBridge;

    private String name;

    private List<LightData> lights;

    private int listPosition;

    private boolean isPublic;

    /**
     * Create a new scene with a random id.
     */
    public SnapshotData() {
        this(UUID.randomUUID().toString(), "");
    }

    /**
     * Create a new scene with the given id and name.
     */
    public SnapshotData(String id, String name) {
        this.id = id;
        this.name = name;
        // Starts empty; entries arrive only through addSceneId.
        this.sceneIdsByBridge = new ArrayMap<>();
        // The list is created once and kept; setLights replaces its content rather than the
        // reference, so callers of getLights see later changes.
        this.lights = new ArrayList<>();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<LightData> getTurnedOnLights() {
        List<LightData> turnedOnLights = new ArrayList<>();

        for (int i = 0; i < lights.size(); i++) {
            if (lights.get(i).isTurnedOn()) {
                turnedOnLights.add(lights.get(i));
            }
        }

        return turnedOnLights;
    }

    public List<String> getTurnedOnLightIds() {
        List<String> turnedOnLightIds = new ArrayList<>();

        for (int i = 0; i < lights.size(); i++) {
            if (lights.get(i).isTurnedOn()) {
                turnedOnLightIds.add(lights.get(i).getUniqueId());
            }
        }

        return turnedOnLightIds;
    }

    public List<String> getLightIds() {
        List<String> ids = new ArrayList<>();

        for (int i = 0; i < lights.size(); i++) {
            ids.add(lights.get(i).getUniqueId());
        }

        return ids;
    }


    //Check if the lights of scene is turnedOn in the contexts of the seen group.
    // We do this by considering the lights in both lists, seen lights, and active scene lights
    //and match by lightId and look for their on off state.
    public boolean isTurnedOn(List<LightData> seenGroup) {
        // Only lights stored as on take part; lights stored as off are never compared.
        List<LightData> theActiveScene = getActiveSelectedLights();
        List<LightData> lightInBoth = getLightsInBoth(theActiveScene, seenGroup );

        Collections.sort(lightInBoth);
        Collections.sort(theActiveScene);

        int j = 0;

        for (LightData lightData: lightInBoth) {
            if (!lightData.isReachable() ) {
                ++j;
            }
        }

        // Returns false when every shared light is unreachable, and also when no seen light
        // matches an on light, since both counts are then 0.
        if(j==lightInBoth.size()){
            return false;
        }

        // Each on snapshot light is matched by unique id against the seen lights, and any matching
        // seen light that is off gives false; e.g. snapshot lights A and B on, with A seen on and
        // B seen off, yields false.
        for (LightData light1 : theActiveScene) {
            for (LightData light2: lightInBoth) {
                if (light1.getUniqueId().equals(light2.getUniqueId())){
                    if(light1.isTurnedOn() != light2.isTurnedOn()) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    private List<LightData> getActiveSelectedLights() {

        List<LightData> activeSelectedLights = new ArrayList<>();

        for (LightData lightData : lights) {
            if (lightData.isTurnedOn()) {
                activeSelectedLights.add(lightData);
            }
        }

        return activeSelectedLights;
    }

    private List<LightData> getLightsInBoth(List<LightData> theActiveScene, List<LightData> lightSelection ) {

        List<LightData> lightInBoth = new ArrayList<>();

        // Returns the entries from the seen list, not the snapshot's copies, so their current on
        // and reachable state is what gets checked.
        for(LightData lightData : lightSelection) {
            for(LightData light : theActiveScene) {
                if (lightData.getUniqueId().equals(light.getUniqueId())) {
                    lightInBoth.add(lightData);

                }
            }
        }
        return lightInBoth;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSceneId(String bridgeSerial) {
        return sceneIdsByBridge.get(bridgeSerial);
    }

    public void addSceneId(String bridgeSerial, String sceneId) {
        sceneIdsByBridge.put(bridgeSerial, sceneId);
    }

    public List<String> getSupportedBridges() {
        // Returns a new list, so changes to it do not touch the map.
        return new ArrayList<>(sceneIdsByBridge.keySet());
    }

    public List<LightData> getLights() {
        return lights;
    }

    public void setLights(List<LightData> lights) {
        this.lights.clear();
        this.lights.addAll(lights);
    }

    public void addLight(LightData light) {
        this.lights.add(light);
    }

    public void addLights(List<? extends LightData> lights) {
        this.lights.addAll(lights);
    }

    public LightData getLightData(String uniqueId) {
        for (LightData light : lights) {
            // The first light with an exact, case-sensitive id match wins; returns null when none
            // matches.
            if (light.getUniqueId().equals(uniqueId)) {
                return light;
            }
        }
        return null;
    }

    public int getListPosition() {
        return listPosition;
    }

    public void setListPosition(int listPosition) {
        this.listPosition = listPosition;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    @Override
    public int compareTo(@NonNull SnapshotData another) {
        // Example: positions 2 and 5 give -3; equal positions fall back to a case-insensitive name
        // comparison.
        int position = getListPosition() - another.getListPosition();
        if (position == 0) {
            return getName().compareToIgnoreCase(another.getName());
        }
        return position;
    }

    public int[] getColor() {
        List<LightData> lightDataList = new ArrayList<>();
        lightDataList.addAll(getTurnedOnLights());

        // Sorted by LightData's natural order, so the same lights give the same colour sequence
        // whatever order they were added in.
        Collections.sort(lightDataList);

        int colorArray[] = new int[lightDataList.size()];

        for (int i = 0; i < colorArray.length; ++i) {
            colorArray[i] = lightDataList.get(i).getColor();
        }

        return colorArray;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SnapshotData that = (SnapshotData) o;

        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null)
            return false;
        if (sceneIdsByBridge != null ? !sceneIdsByBridge.equals(that.sceneIdsByBridge) : that.sceneIdsByBridge != null)
            return false;
        if (lights != null) {
            // Sorting both lists makes the comparison independent of light order; a null list on
            // either side returns false.
            Collections.sort(lights);
        } else {
            return false;
        }
        if (that.lights != null ) {
            Collections.sort(that.lights);
        } else {
            return false;
        }
        return lights.equals(that.lights);

    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (sceneIdsByBridge != null ? sceneIdsByBridge.hashCode() : 0);
        result = 31 * result + (lights != null ? lights.hashCode() : 0);
        return result;
    }
}
