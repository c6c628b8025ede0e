/*
 * Presents a given list of lights as one read-only group under the BaseGroup contract. Every
 * property setter passes the same value to each light in the list. Most getters read only the
 * first light and throw an IllegalStateException when the list is empty, while brightness takes
 * the maximum over reachable lights. Name, unique id and membership are fixed, and their setters
 * throw UnsupportedOperationException. The list position is always -1.
 */
package com.fenmetro.huesdk.data.group;

import com.fenmetro.huesdk.data.light.LightData;

import java.util.ArrayList;
import java.util.List;

public class AllLightsGroupData implements BaseGroup {

    public static final String ALL_LIGHTS_UNIQUE_ID = "all-lights-group-data";
    /**
     * Created once when the class is initialised, and thrown again by every getter below that
     * needs at least one light.
     */
    private static final RuntimeException noLightsException = new IllegalStateException("There are no lights available");
    /**
     * Holds the caller's list itself rather than a copy, so the caller's later changes show up
     * here; getLights returns this same list.
     */
    final List<LightData> lights;

    public AllLightsGroupData(final List<LightData> lights) {
        this.lights = lights;
    }

    /**
     * Does nothing, so the position stays at -1.
     */
    @Override
    public void setListPosition(int listPosition) {
    }

    /**
     * compareTo subtracts positions, so against a group at position 3 this gives -1 - 3 = -4 and
     * all lights sorts first.
     */
    @Override
    public int getListPosition() {
        return -1;
    }

    @Override
    public void setName(String name) {
        throw new UnsupportedOperationException("You cannot set the name of all lights");
    }

    @Override
    public String getName() {
        return "All lights";
    }

    @Override
    public List<LightData> getLights() {
        return lights;
    }

    @Override
    public void setLights(List<LightData> lights) {
        throw new UnsupportedOperationException("You cannot change the lights in all lights");
    }

    @Override
    public void addLight(final LightData lightData) {
        throw new UnsupportedOperationException("You cannot change the lights in all lights");
    }

    @Override
    public boolean removeLight(final LightData lightData) {
        throw new UnsupportedOperationException("You cannot remove a light from all lights");
    }

    /**
     * Builds a new list on each call, in the same order as the lights.
     */
    @Override
    public List<String> getLightUniqueIds() {
        final List<String> ids = new ArrayList<>();
        for (int i = 0; i < lights.size(); i++) {
            ids.add(lights.get(i).getUniqueId());
        }
        return ids;
    }

    /**
     * Unreachable lights are skipped, so an empty list, or one where every light is unreachable,
     * reports true.
     */
    @Override
    public boolean isAllOn() {
        for (LightData light : lights) {
            if (light.isReachable() && !light.isTurnedOn()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Switches unreachable lights as well, unlike the reachability check in isAllOn.
     */
    @Override
    public void setAllOn(boolean isAllOn) {
        for (LightData light : lights) {
            light.setTurnedOn(isAllOn);
        }
    }

    /**
     * Reachability is ignored here, unlike in isAllOn.
     */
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
     * The group counts as on when at least one light is on, not only when all are.
     */
    @Override
    public boolean isTurnedOn() {
        return isAnyOn();
    }

    @Override
    public void setTurnedOn(boolean turnedOn) {
        setAllOn(turnedOn);
    }

    /**
     * Unreachable lights are ignored, and with none reachable the result is 0 rather than an
     * exception. Example: reachable lights at 120 and 200 plus an unreachable one at 254 give 200.
     */
    @Override
    public short getBrightness() {
        if (lights.isEmpty()) {
            throw noLightsException;
        }
        // The highest brightness among the reachable lights
        short maxBri = 0;
        for (LightData light : lights) {
            if (light.isReachable()) {
                if (light.getBrightness() > maxBri) {
                    maxBri = light.getBrightness();
                }
            }
        }
        return maxBri;
    }

    @Override
    public void setBrightness(short brightness) {
        for (LightData light : lights) {
            light.setBrightness(brightness);
        }
    }

    /**
     * Reports the first light's hue and does not consult the other lights.
     */
    @Override
    public int getHue() {
        if (lights.isEmpty()) {
            throw noLightsException;
        }
        return lights.get(0).getHue();
    }

    @Override
    public void setHue(int hue) {
        for (LightData light : lights) {
            light.setHue(hue);
        }
    }

    /**
     * Like getHue, this reads only the first light.
     */
    @Override
    public short getSaturation() {
        if (lights.isEmpty()) {
            throw noLightsException;
        }
        return lights.get(0).getSaturation();
    }

    @Override
    public void setSaturation(short saturation) {
        for (LightData light : lights) {
            light.setSaturation(saturation);
        }
    }

    @Override
    public String getEffect() {
        if (lights.isEmpty()) {
            throw noLightsException;
        }
        return lights.get(0).getEffect();
    }

    @Override
    public void setEffect(String effect) {
        for (LightData light : lights) {
            light.setEffect(effect);
        }
    }

    @Override
    public float[] getXy() {
        if (lights.isEmpty()) {
            throw noLightsException;
        }
        return lights.get(0).getXy();
    }

    /**
     * Passes the same array object to each light.
     */
    @Override
    public void setXy(float[] xy) {
        for (LightData light : lights) {
            light.setXy(xy);
        }
    }

    /**
     * Reads the first light's ct value.
     */
    @Override
    public int getColorTemperature() {
        if (lights.isEmpty()) {
            throw noLightsException;
        }
        return lights.get(0).getCt();
    }

    @Override
    public void setColorTemperature(int colorTemperature) {
        for (LightData light : lights) {
            light.setCt(colorTemperature);
        }
    }

    @Override
    public String getAlert() {
        if (lights.isEmpty()) {
            throw noLightsException;
        }
        return lights.get(0).getAlert();
    }

    @Override
    public void setAlert(String alert) {
        for (LightData light : lights) {
            light.setAlert(alert);
        }
    }

    @Override
    public String getColorMode() {
        if (lights.isEmpty()) {
            throw noLightsException;
        }
        return lights.get(0).getColorMode();
    }

    @Override
    public void setColorMode(String colorMode) {
        for (LightData light : lights) {
            light.setColorMode(colorMode);
        }
    }

    /**
     * The id is a constant, so it stays the same whichever lights the group holds.
     */
    @Override
    public String getUniqueId() {
        return ALL_LIGHTS_UNIQUE_ID;
    }

    @Override
    public void setUniqueId(String uniqueId) {
        throw new UnsupportedOperationException("You cannot set the unique id of all lights");
    }

    /**
     * Unlike the other getters, an empty list gives 0 here instead of throwing.
     */
    @Override
    public int getColor() {
        if (!lights.isEmpty()) {
            return lights.get(0).getColor();
        }
        return 0;
    }

    /**
     * Orders by list position first, then by name when positions are equal.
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
     * Keeps serials in the order they are first seen. Each add scans the list with contains, so a
     * serial shared by several lights appears once.
     */
    public List<String> getUniqueBridgeSerials() {
        final List<String> bridgeSerials = new ArrayList<>();
        for (LightData light : lights) {
            if (!bridgeSerials.contains(light.getBridgeSerialNumber())) {
                bridgeSerials.add(light.getBridgeSerialNumber());
            }
        }
        return bridgeSerials;
    }

}
