/*
 * Holds one light as Gson deserializes it: descriptive fields plus a nested LightState. The
 * transient id, bridge serial number and list position are skipped by Gson and must be set by the
 * caller. State accessors read and write the LightState directly and turn null wrapper values into
 * defaults (false, 0, a white xy point), so callers always get primitives. Colour as an int goes
 * through ColorConverter using the model id.
 */
package com.fenmetro.huesdk.data.light;

import com.google.gson.annotations.SerializedName;
import com.fenmetro.huesdk.utils.colors.CIE1931Point;
import com.fenmetro.huesdk.utils.colors.ColorConverter;

public class LightData implements Comparable<LightData> {

    /**
     * Transient, so Gson neither reads nor writes these; the caller fills them after parsing.
     */
    private transient int id;
    private transient String bridgeSerialNumber;
    private transient int listPosition = 0;

    @SerializedName("type")
    private String type;
    @SerializedName("name")
    private String name;
    @SerializedName("modelid")
    private String modelId;
    @SerializedName("manufacturername")
    private String manufacturerName;
    @SerializedName("uniqueid")
    private String uniqueId;
    @SerializedName("swversion")
    private String softwareVersion;

    @SerializedName("state")
    private LightState state = new LightState();

    /**
     * Strings are shared, as they are immutable; the state goes through LightState.copy, which
     * still shares the xy array between the two lights.
     */
    public LightData copy() {
        final LightData data = new LightData();
        data.id = id;
        data.bridgeSerialNumber = bridgeSerialNumber;
        data.listPosition = listPosition;
        data.type = type;
        data.name = name;
        data.modelId = modelId;
        data.manufacturerName = manufacturerName;
        data.uniqueId = uniqueId;
        data.softwareVersion = softwareVersion;
        data.state = state.copy();

        return data;
    }

    // Creates a light whose state is null
    public static LightData getEmpty() {
        // Every state accessor here calls getState(), so on this instance they throw
        // NullPointerException until setState supplies a state.
        final LightData data = new LightData();
        data.state = null;
        return data;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getBridgeSerialNumber() {
        return bridgeSerialNumber;
    }

    public void setBridgeSerialNumber(String bridgeSerialNumber) {
        this.bridgeSerialNumber = bridgeSerialNumber;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getManufacturerName() {
        return manufacturerName;
    }

    public void setManufacturerName(String manufacturerName) {
        this.manufacturerName = manufacturerName;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public LightState getState() {
        return state;
    }

    public void setState(LightState state) {
        this.state = state;
    }

    public boolean isTurnedOn() {
        // A missing on flag counts as off.
        if (getState().isTurnedOn == null) {
            return false;
        }

        return getState().isTurnedOn;
    }

    public void setTurnedOn(boolean isTurnedOn) {
        getState().isTurnedOn = isTurnedOn;
    }

    public short getBrightness() {
        // An unset brightness reads as 0, the same as an explicit 0; hue, saturation and ct below
        // follow the same rule.
        if (getState().brightness == null) {
            return 0;
        }

        return getState().brightness;
    }

    public void setBrightness(short brightness) {
        getState().brightness = brightness;
    }

    public int getHue() {
        if (getState().hue == null) {
            return 0;
        }

        return getState().hue;
    }

    public void setHue(int hue) {
        getState().hue = hue;
    }

    public short getSaturation() {
        if (getState().saturation == null) {
            return 0;
        }

        return getState().saturation;
    }

    public void setSaturation(short saturation) {
        getState().saturation = saturation;
    }

    public String getEffect() {
        return getState().effect;
    }

    public void setEffect(String effect) {
        getState().effect = effect;
    }

    public float[] getXy() {
        if (getState().xy == null) {
            // opaque white
            return ColorConverter.colorToXy(0xFFFFFFFF, null).toXyArray();
        }

        // Returns the stored array itself, so changing its elements changes this light's state.
        return getState().xy;
    }

    public void setXy(float[] xy) {
        getState().xy = xy;
    }

    public int getCt() {
        if (getState().ct == null) {
            return 0;
        }

        return getState().ct;
    }

    public void setCt(int ct) {
        getState().ct = ct;
    }

    public String getAlert() {
        return getState().alert;
    }

    public void setAlert(String alert) {
        getState().alert = alert;
    }

    public String getColorMode() {
        return getState().colorMode;
    }

    public void setColorMode(String colorMode) {
        getState().colorMode = colorMode;
    }

    public boolean isReachable() {
        // A missing reachable flag counts as unreachable, which makes such lights be skipped by
        // the group brightness scan.
        if (getState().reachable == null) {
            return false;
        }

        return getState().reachable;
    }

    public void setReachable(boolean reachable) {
        getState().reachable = reachable;
    }

    public int getColor() {
        return ColorConverter.colorFromState(getState(), getModelId());
    }

    public void setColor(final int color) {
        // Converts using this light's model id, then stores the xy pair and sets colour mode to
        // "xy"; hue, saturation and ct stay as they were.
        final CIE1931Point xy = ColorConverter.colorToXy(color, getModelId());
        getState().xy = xy.toXyArray();
        getState().colorMode = "xy";
    }

    public int getListPosition() {
        return listPosition;
    }

    public void setListPosition(int listPosition) {
        this.listPosition = listPosition;
    }

    @Override
    public String toString() {
        return "LightData{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", modelId='" + modelId + '\'' +
                ", uniqueId='" + uniqueId + '\'' +
                ", state=" + state +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Equality uses only name, unique id and state; id, bridge serial, type, model,
        // manufacturer and software version are ignored, and hashCode uses the same three fields.
        if (o == null || getClass() != o.getClass()) return false;

        LightData lightData = (LightData) o;

        if (name != null ? !name.equals(lightData.name) : lightData.name != null) return false;
        if (uniqueId != null ? !uniqueId.equals(lightData.uniqueId) : lightData.uniqueId != null)
            return false;
        return !(state != null ? !state.equals(lightData.state) : lightData.state != null);

    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (uniqueId != null ? uniqueId.hashCode() : 0);
        result = 31 * result + (state != null ? state.hashCode() : 0);
        return result;
    }

    @Override
    public int compareTo(final LightData another) {
        // Orders by list position, then by name ignoring case; a null name on this light throws
        // when positions tie.
        final int positionDifference = this.getListPosition() - another.getListPosition();
        if (positionDifference == 0) {
            return this.getName().compareToIgnoreCase(another.getName());
        } else {
            return positionDifference;
        }
    }
}
