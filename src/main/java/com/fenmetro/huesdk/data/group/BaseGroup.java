package com.fenmetro.huesdk.data.group;

import com.fenmetro.huesdk.data.light.LightData;

import java.util.List;

/**
 * Common view of a bridge group and the all-lights group. Natural order is list position first,
 * then name. Membership, name and unique id setters may throw UnsupportedOperationException, as
 * AllLightsGroupData does.
 */
public interface BaseGroup extends Comparable<BaseGroup> {

    /**
     * Set the position of this group in the list.
     *
     * @param listPosition The position where this group should be in the sorted list.
     */
    void setListPosition(int listPosition);

    /**
     * Get the position of this group in the list.
     *
     * @return The position of the group.
     */
    int getListPosition();

    /**
     * Get the name of this group.
     *
     * @return The name of the group.
     */
    String getName();

    /**
     * Update the name of this group.
     *
     * @param name The new name for this group.
     */
    void setName(String name);

    List<LightData> getLights();

    void setLights(List<LightData> lights);

    void addLight(final LightData lightData);

    boolean removeLight(final LightData lightData);

    List<String> getLightUniqueIds();

    boolean isAllOn();

    void setAllOn(final boolean isAllOn);

    boolean isAnyOn();

    boolean isTurnedOn();

    /**
     * Both implementations here forward this to setAllOn.
     */
    void setTurnedOn(boolean turnedOn);

    short getBrightness();

    void setBrightness(short brightness);

    int getHue();

    void setHue(int hue);

    short getSaturation();

    void setSaturation(short saturation);

    String getEffect();

    void setEffect(String effect);

    float[] getXy();

    void setXy(float[] xy);

    int getColorTemperature();

    void setColorTemperature(int colorTemperature);

    String getAlert();

    void setAlert(String alert);

    String getColorMode();

    void setColorMode(String colorMode);

    String getUniqueId();

    void setUniqueId(String uniqueId);

    int getColor();

}
