/*
 * Supplies the SDK's numeric tuning settings from two property sets: cache refresh and ping
 * intervals in normal, offline and background variants, a command rate and an automatic command
 * interval. Each getter looks up its key first in the configuration given to setConfiguration,
 * then in the defaults loaded at construction, and parses the string as a long or int.
 */
package com.fenmetro.huesdk.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class HuePropertiesWrapper {
    private static final String CACHE_REFRESH_INTERVAL_PROPERTY = "huepower.sdk.service.cacheRefreshInterval";
    private static final String CACHE_REFRESH_INTERVAL_PROPERTY_OFFLINE = "huepower.sdk.service.cacheRefreshInterval.offline";
    private static final String CACHE_REFRESH_INTERVAL_BACKGROUND_PROPERTY = "huepower.sdk.service.cacheRefreshInterval.background";

    private static final String BRIDGE_PING_INTERVAL_PROPERTY = "huepower.sdk.service.bridgePingInterval";
    private static final String BRIDGE_PING_INTERVAL_PROPERTY_OFFLINE = "huepower.sdk.service.bridgePingInterval.offline";
    private static final String BRIDGE_PING_INTERVAL_PROPERTY_BACKGROUND = "huepower.sdk.service.bridgePingInterval.background";

    private static final String COMMANDS_PER_SECOND_PROPERTY = "huepower.sdk.service.commandsPerSecond";

    private static final String AUTO_COMMAND_INTERVAL_PROPERTY = "huepower.sdk.service.autoCommandInterval";

    private static final Logger logger = Logger.create(HuePropertiesWrapper.class);

    private Properties configuration;
    /**
     * Stays empty when the stream is null or fails to load, and then every getter throws unless
     * the configuration supplies the key.
     */
    private Properties defaultConfiguration = new Properties();

    public HuePropertiesWrapper(InputStream defaultConfigurationStream) {
        if (defaultConfigurationStream != null) {
            try {
                // The stream is read but not closed here, so the caller keeps ownership of it.
                defaultConfiguration.load(defaultConfigurationStream);
            } catch (IOException e) {
                logger.error("Failed to load defaultConfiguration", e);
            }
        }
    }

    public void setConfiguration(Properties configuration) {
        // Stores the reference, so later changes to that Properties are seen; null restores
        // lookups in the defaults only.
        this.configuration = configuration;
    }

    public long getCacheRefreshInterval() {
        return getLongProperty(CACHE_REFRESH_INTERVAL_PROPERTY);
    }

    public long getCacheRefreshIntervalOffline() {
        return getLongProperty(CACHE_REFRESH_INTERVAL_PROPERTY_OFFLINE);
    }

    public long getCacheRefreshIntervalBackground() {
        return getLongProperty(CACHE_REFRESH_INTERVAL_BACKGROUND_PROPERTY);
    }

    public long getBridgePingInterval() {
        return getLongProperty(BRIDGE_PING_INTERVAL_PROPERTY);
    }

    public long getBridgePingIntervalOffline() {
        return getLongProperty(BRIDGE_PING_INTERVAL_PROPERTY_OFFLINE);
    }

    public long getBridgePingIntervalBackground() {
        return getLongProperty(BRIDGE_PING_INTERVAL_PROPERTY_BACKGROUND);
    }

    public int getCommandsPerSecond() {
        return getIntProperty(COMMANDS_PER_SECOND_PROPERTY);
    }

    public long getAutoCommandInterval() {
        return getLongProperty(AUTO_COMMAND_INTERVAL_PROPERTY);
    }

    private long getLongProperty(String propertyName) {
        // A value that is not a plain integer throws NumberFormatException, e.g. "5000" gives 5000
        // but "5s" fails.
        return Long.parseLong(getProperty(propertyName));
    }

    private int getIntProperty(String propertyName) {
        return Integer.parseInt(getProperty(propertyName));
    }

    private String getProperty(String property) {
        // containsKey sees only entries stored directly in the Properties and not its own defaults
        // chain, so such keys fall through to the default set.
        if (configuration != null && configuration.containsKey(property)) {

            return configuration.getProperty(property);
        } else if (defaultConfiguration.containsKey(property)) {
            return defaultConfiguration.getProperty(property);
        } else {
            // Missing keys fail with an exception instead of yielding zero.
            throw new IllegalStateException("Property " + property + " cannot be found");
        }
    }
}
