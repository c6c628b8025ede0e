/*
 * Models the bridge's network and proxy settings as Gson fields named after the bridge's JSON
 * keys. Every field is a nullable wrapper, so a value left unset stays null and Gson omits it by
 * default when serializing. The getters for port and DHCP turn null into 0 and false for callers.
 * The nested Builder fills one instance field by field and hands it back from build.
 */
package com.fenmetro.huesdk.data.bridge;

import com.google.gson.annotations.SerializedName;

public class BridgeConfigurationData {

    @SerializedName("proxyport")
    private Integer proxyPort;

    @SerializedName("proxyaddress")
    private String proxyAddress;

    @SerializedName("name")
    private String name;

    @SerializedName("ipaddress")
    private String ipAddress;

    @SerializedName("netmask")
    private String netmask;

    @SerializedName("gateway")
    private String gateway;

    @SerializedName("dhcp")
    private Boolean dhcp;

    /**
     * Null means the port was never set or received; it reads as 0 here, so callers cannot tell an
     * absent port from an explicit 0.
     */
    public int getProxyPort() {
        if (proxyPort == null) {
            return 0;
        }
        return proxyPort;
    }

    /**
     * Accepts null to clear the value, while the getter then reports 0.
     */
    public void setProxyPort(Integer proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyAddress() {
        return proxyAddress;
    }

    public void setProxyAddress(String proxyAddress) {
        this.proxyAddress = proxyAddress;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getNetmask() {
        return netmask;
    }

    public void setNetmask(String netmask) {
        this.netmask = netmask;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    /**
     * Null reads as false, the same as DHCP explicitly turned off.
     */
    public boolean isDhcpEnabled() {
        if (dhcp == null) {
            return false;
        }
        return dhcp;
    }

    public void setDhcpEnabled(Boolean dhcp) {
        this.dhcp = dhcp;
    }

    /**
     * Prints the raw fields, so unset values appear as null here even where the getters report 0
     * or false.
     */
    @Override
    public String toString() {
        return "BridgeConfigurationData{" +
                "proxyPort=" + proxyPort +
                ", proxyAddress='" + proxyAddress + '\'' +
                ", name='" + name + '\'' +
                ", ipAddress='" + ipAddress + '\'' +
                ", netmask='" + netmask + '\'' +
                ", gateway='" + gateway + '\'' +
                ", dhcp=" + dhcp +
                '}';
    }

    /**
     * Writes straight into the private fields of the single instance created in its constructor.
     * build returns that same instance every time, so setters called after build also change the
     * object already returned.
     */
    public static class Builder {
        private final BridgeConfigurationData config;

        public Builder() {
            config = new BridgeConfigurationData();
        }

        public Builder setProxyPort(Integer port) {
            config.proxyPort = port;
            return this;
        }

        public Builder setProxyAddress(String address) {
            config.proxyAddress = address;
            return this;
        }

        public Builder setName(String name) {
            config.name = name;
            return this;
        }

        public Builder setIpAddress(String ipAddress) {
            config.ipAddress = ipAddress;
            return this;
        }

        public Builder setNetmask(String netmask) {
            config.netmask = netmask;
            return this;
        }

        public Builder setGateway(String gateway) {
            config.gateway = gateway;
            return this;
        }

        public Builder setDhcpEnabled(Boolean enabled) {
            config.dhcp = enabled;
            return this;
        }

        public BridgeConfigurationData build() {
            return config;
        }
    }
}
