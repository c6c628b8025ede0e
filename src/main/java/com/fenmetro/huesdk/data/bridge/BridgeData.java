package com.fenmetro.huesdk.data.bridge;

import com.fenmetro.huesdk.data.HueIcon;

import java.util.List;

/**
 * A bridge as read from its description.xml, plus what the app stores with it: the name, the
 * username it registered with and the SSID of the network it was reached on.
 */
public class BridgeData {

    private String bridgeId;
    private String ipAddress;
    private String friendlyName;
    private String deviceType;
    private String modelName;
    private String modelNumber;
    private String serialNumber;
    private String name;
    private String username;
    private String ssid;

    // Read from description.xml but not stored in the cache.
    private String urlBase;
    private String manufacturer;
    private String manufacturerUrl;
    private String modelDescription;
    private String modelUrl;
    private String udn;
    private String presentationUrl;
    private List<HueIcon> icons;

    public String getBridgeId() {
        return bridgeId;
    }

    public void setBridgeId(String bridgeId) {
        this.bridgeId = bridgeId;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Null when the network was not known.
     */
    public String getSSID() {
        return ssid;
    }

    public void setSSID(String ssid) {
        this.ssid = ssid;
    }

    public void setUrlBase(String urlBase) {
        this.urlBase = urlBase;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setManufacturerUrl(String manufacturerUrl) {
        this.manufacturerUrl = manufacturerUrl;
    }

    public void setModelDescription(String modelDescription) {
        this.modelDescription = modelDescription;
    }

    public void setModelUrl(String modelUrl) {
        this.modelUrl = modelUrl;
    }

    public void setUdn(String udn) {
        this.udn = udn;
    }

    public void setPresentationUrl(String presentationUrl) {
        this.presentationUrl = presentationUrl;
    }

    public void setIcons(List<HueIcon> icons) {
        this.icons = icons;
    }

    /**
     * Equality and hash use only the serial number: a bridge from discovery, from an IP and from
     * the cache share nothing else for sure.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BridgeData that = (BridgeData) o;
        return serialNumber != null ? serialNumber.equals(that.serialNumber) : that.serialNumber == null;
    }

    @Override
    public int hashCode() {
        return serialNumber != null ? serialNumber.hashCode() : 0;
    }
}
