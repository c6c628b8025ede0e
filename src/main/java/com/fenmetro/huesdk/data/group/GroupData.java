/*
 * Models one bridge group. Gson fills state, action, name, light ids, type and recycle. The
 * transient fields (numeric id, bridge id, local flag, resolved LightData objects, list position)
 * are set by callers and left out of JSON. Colour and brightness accessors go through the
 * GroupAction, where a negative number clears the field to null. On/off is instead computed from
 * the LightData list and pushed to it. addLight, removeLight and setLights keep lightIds in step
 * with lights as decimal strings of each light's id. getColor takes an RGB value from the action,
 * or from the lowest-id colour-capable light when the group has a white lamp.
 */
package com.fenmetro.huesdk.data.group;

import com.google.gson.annotations.SerializedName;
import com.fenmetro.huesdk.data.light.LightData;
import com.fenmetro.huesdk.utils.colors.CIE1931Gamut;
import com.fenmetro.huesdk.utils.colors.ColorConverter;
import com.fenmetro.huesdk.utils.colors.KelvinToRgbConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represent a group in the bridge.
 */
@SuppressWarnings("unused")
public class GroupData implements BaseGroup {

    /**
     * isAllOn and isAnyOn below compute their answers from lights, not from this state object;
     * only setAllOn and setAnyOn write to it.
     */
    @SerializedName("state")
    private GroupState state;
    @SerializedName("action")
    private GroupAction action;
    @SerializedName("name")
    private String name;
    @SerializedName("lights")
    private List<String> lightIds;
    @SerializedName("type")
    private String type;
    @SerializedName("recycle")
    private Boolean recycle;

    /**
     * Gson skips transient fields, so these must be set after parsing; id and bridgeId together
     * make getUniqueId.
     */
    private transient int id;
    private transient String bridgeId;
    private transient boolean isLocalOnly;
    private transient List<LightData> lights;
    private transient int listPosition;

    /**
     * The lists and objects start non-null and empty, so addLight and the action accessors work on
     * a new instance.
     */
    public GroupData() {
        state = new GroupState();
        action = new GroupAction();
        lights = new ArrayList<>();
        lightIds = new ArrayList<>();
    }

    /**
     * This method can be used to create a GroupData that is completely empty:
     * state, action, lights, light ids and recycle flag are all null.
     *
     * @return A empty group data.
     */
    public static GroupData getEmpty() {
        // On the returned instance, any call that touches lights, lightIds, action or state throws
        // a NullPointerException until that field is set. setLights recreates lightIds on its own.
        final GroupData groupData = new GroupData();
        groupData.state = null;
        groupData.action = null;
        groupData.lights = null;
        groupData.lightIds = null;
        groupData.recycle = null;
        return groupData;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getBridgeId() {
        return bridgeId;
    }

    public void setBridgeId(String bridgeId) {
        this.bridgeId = bridgeId;
    }

    public boolean isLocalOnly() {
        return isLocalOnly;
    }

    public void setLocalOnly(boolean localOnly) {
        isLocalOnly = localOnly;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns a new list of parsed ids; for example "3" and "12" give [3, 12]. A non-numeric entry
     * throws NumberFormatException.
     */
    public List<Integer> getLightIds() {
        final List<Integer> intLightIds = new ArrayList<>();
        for (String lightIdString : lightIds) {
            intLightIds.add(Integer.parseInt(lightIdString));
        }
        return intLightIds;
    }

    /**
     * Appends to both lists without checking for duplicates, so adding the same light twice lists
     * it twice.
     */
    public void addLight(final LightData lightData) {
        lights.add(lightData);
        lightIds.add(String.valueOf(lightData.getId()));
    }

    /**
     * Removes the first matching id string even when the light is not in lights; the result
     * reflects only the lights list.
     */
    public boolean removeLight(final LightData lightData) {
        lightIds.remove(String.valueOf(lightData.getId()));
        return lights.remove(lightData);
    }

    @Override
    public List<String> getLightUniqueIds() {
        final List<String> ids = new ArrayList<>();
        for (int i = 0; i < lights.size(); i++) {
            ids.add(lights.get(i).getUniqueId());
        }
        return ids;
    }

    @Override
    public List<LightData> getLights() {
        return lights;
    }

    /**
     * Stores the given list itself, which must be non-null, and rebuilds lightIds from it in the
     * same order.
     */
    @Override
    public void setLights(List<LightData> lights) {
        this.lights = lights;
        // When we set the lights we also need to set the light ids
        if (lightIds == null) {
            lightIds = new ArrayList<>();
        }
        lightIds.clear();
        for (LightData light : lights) {
            lightIds.add(String.valueOf(light.getId()));
        }
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Unlike AllLightsGroupData, an empty group is not all on. A group whose lights are all
     * unreachable still reports true.
     */
    @Override
    public boolean isAllOn() {
        if (lights.isEmpty()) {
            return false;
        }
        for (LightData light : lights) {
            if (light.isReachable() && !light.isTurnedOn()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Records the flag in state and switches every light, reachable or not.
     */
    @Override
    public void setAllOn(boolean isAllOn) {
        state.isAllOn = isAllOn;
        for (LightData light : lights) {
            light.setTurnedOn(isAllOn);
        }
    }

    @Override
    public boolean isAnyOn() {
        for (LightData light : lights) {
            if (light.isTurnedOn()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only stores the flag; isAnyOn ignores it and checks the lights.
     */
    public void setAnyOn(boolean isAnyOn) {
        state.isAnyOn = isAnyOn;
    }

    /**
     * Here on means all reachable lights are on, while AllLightsGroupData treats any light on as
     * on.
     */
    @Override
    public boolean isTurnedOn() {
        return isAllOn();
    }

    @Override
    public void setTurnedOn(boolean turnedOn) {
        setAllOn(turnedOn);
    }

    @Override
    public short getBrightness() {
        return action.getBrightness();
    }

    /**
     * A negative value clears the field, so getBrightness then reads 0. For example, -1 stored
     * gives 0 back.
     */
    @Override
    public void setBrightness(short brightness) {
        if (brightness < 0) {
            action.setBrightness(null);
        } else {
            action.setBrightness(brightness);
        }
    }

    @Override
    public int getHue() {
        return action.getHue();
    }

    /**
     * Same rule as setBrightness: a negative hue clears the field.
     */
    @Override
    public void setHue(int hue) {
        if (hue < 0) {
            action.setHue(null);
        } else {
            action.setHue(hue);
        }
    }

    @Override
    public short getSaturation() {
        return action.getSaturation();
    }

    /**
     * A negative saturation clears the field, as in setBrightness.
     */
    @Override
    public void setSaturation(short saturation) {
        if (saturation < 0) {
            action.setSaturation(null);
        } else {
            action.setSaturation(saturation);
        }
    }

    @Override
    public String getEffect() {
        return action.getEffect();
    }

    @Override
    public void setEffect(String effect) {
        action.setEffect(effect);
    }

    @Override
    public float[] getXy() {
        return action.getXy();
    }

    @Override
    public void setXy(float[] xy) {
        action.setXy(xy);
    }

    @Override
    public int getColorTemperature() {
        return action.getCt();
    }

    /**
     * A negative value clears ct, so getColorTemperature then returns 0.
     */
    @Override
    public void setColorTemperature(int colorTemperature) {
        if (colorTemperature < 0) {
            action.setCt(null);
        } else {
            action.setCt(colorTemperature);
        }
    }

    @Override
    public String getAlert() {
        return action.getAlert();
    }

    @Override
    public void setAlert(String alert) {
        action.setAlert(alert);
    }

    @Override
    public String getColorMode() {
        return action.getColorMode();
    }

    @Override
    public void setColorMode(String colorMode) {
        action.setColorMode(colorMode);
    }

    /**
     * Null, for example when the JSON has no recycle key, reads as false.
     */
    public boolean isRecycle() {
        return recycle != null && recycle;
    }

    public void setRecycle(boolean recycle) {
        this.recycle = recycle;
    }

    public GroupAction getAction() {
        return action;
    }

    public void setAction(GroupAction action) {
        this.action = action;
    }

    /**
     * Joins bridge id and numeric id; bridge "B1" with id 4 gives "B1-4", and a null bridge id
     * gives "null-4".
     */
    @Override
    public String getUniqueId() {
        return bridgeId + "-" + id;
    }

    @Override
    public void setUniqueId(String uniqueId) {
        throw new UnsupportedOperationException();
    }

    /**
     * With no white lamp, it uses the action. In ct mode with a positive ct, the integer 1000000 /
     * ct is converted as kelvin, so 250 gives 4000. Otherwise the action goes to ColorConverter.
     * With any white lamp, the lowest-id non-white light's own ct or state is used the same way,
     * and -1 comes back when every lamp is white.
     */
    @Override
    public int getColor() {
        if (!containsWhiteLamp()) {
            if ("ct".equalsIgnoreCase(getColorMode()) && getAction().getCt() > 0) {
                return KelvinToRgbConverter.kelvinToRGB(1000000 / getAction().getCt());
            }
            return ColorConverter.colorFromGroupAction(getAction());
        } else {
            final LightData nonWhiteLight = getFirstNonWhiteLamp();

            if (nonWhiteLight == null) {
                return -1;
            } else {
                if ("ct".equalsIgnoreCase(nonWhiteLight.getColorMode()) && nonWhiteLight.getCt() > 0) {
                    return KelvinToRgbConverter.kelvinToRGB(1000000 / nonWhiteLight.getCt());
                }
                return ColorConverter.colorFromState(nonWhiteLight.getState(), nonWhiteLight.getModelId());
            }
        }
    }

    /**
     * True as soon as any light's model id is classed as white by CIE1931Gamut; an empty group
     * gives false.
     */
    private boolean containsWhiteLamp() {
        for (LightData light : lights) {
            if (CIE1931Gamut.isWhiteModel(light.getModelId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the non-white light with the smallest numeric id, not the first in list order; on
     * equal ids the earlier one is kept. Returns null when none exists.
     */
    private LightData getFirstNonWhiteLamp() {
        LightData nonWhiteLight = null;
        for (LightData light : lights) {
            if (!CIE1931Gamut.isWhiteModel(light.getModelId())) {
                if (nonWhiteLight == null) {
                    nonWhiteLight = light;
                    continue;
                }
                if (light.getId() < nonWhiteLight.getId()) {
                    nonWhiteLight = light;
                }
            }
        }
        return nonWhiteLight;
    }

    @Override
    public int getListPosition() {
        return listPosition;
    }

    @Override
    public void setListPosition(int listPosition) {
        this.listPosition = listPosition;
    }

    /**
     * When positions are equal, the names are compared, so this group's name must then be
     * non-null.
     */
    @Override
    public int compareTo(BaseGroup another) {
        final int compare = getListPosition() - another.getListPosition();
        if (compare == 0) {
            return getName().compareTo(another.getName());
        } else {
            return compare;
        }
    }

    /**
     * Passes the lightIds list itself, a fixed "LightGroup" type and no class.
     */
    public GroupCreateData asNewGroup() {
        return new GroupCreateData(lightIds, "LightGroup", null, name);
    }

    /**
     * Gson maps these to the all_on and any_on keys.
     */
    private static class GroupState {
        @SerializedName("all_on")
        boolean isAllOn;
        @SerializedName("any_on")
        boolean isAnyOn;
    }

    /**
     * GroupState and GroupAction define no equals of their own, so the last two comparisons pass
     * only when both groups hold the same objects or both hold null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GroupData groupData = (GroupData) o;

        if (id != groupData.id) return false;
        if (isLocalOnly != groupData.isLocalOnly) return false;
        if (listPosition != groupData.listPosition) return false;
        if (bridgeId != null ? !bridgeId.equals(groupData.bridgeId) : groupData.bridgeId != null)
            return false;
        if (lights != null ? !lights.equals(groupData.lights) : groupData.lights != null)
            return false;
        if (name != null ? !name.equals(groupData.name) : groupData.name != null) return false;
        if (lightIds != null ? !lightIds.equals(groupData.lightIds) : groupData.lightIds != null)
            return false;
        if (type != null ? !type.equals(groupData.type) : groupData.type != null) return false;
        if (state != null ? !state.equals(groupData.state) : groupData.state != null) return false;
        if (recycle != null ? !recycle.equals(groupData.recycle) : groupData.recycle != null)
            return false;
        return action != null ? action.equals(groupData.action) : groupData.action == null;
    }

    /**
     * Uses the same fields as equals, so equal groups hash alike; state and action add
     * identity-based hashes.
     */
    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + (bridgeId != null ? bridgeId.hashCode() : 0);
        result = 31 * result + (isLocalOnly ? 1 : 0);
        result = 31 * result + (lights != null ? lights.hashCode() : 0);
        result = 31 * result + listPosition;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (lightIds != null ? lightIds.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (state != null ? state.hashCode() : 0);
        result = 31 * result + (recycle != null ? recycle.hashCode() : 0);
        result = 31 * result + (action != null ? action.hashCode() : 0);
        return result;
    }
}
