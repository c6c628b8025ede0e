/*
 * Collects optional schedule changes through chained setters and either sends them as one change
 * command via the shared MemCache or applies them to a local ScheduleData. Fields left null mean
 * no change: Gson omits null fields by default, so only the attributes that were set are
 * serialized, and copyToSchedule skips the unset ones.
 */
package com.fenmetro.huesdk.data.schedule;

import com.google.gson.annotations.SerializedName;
import com.fenmetro.huesdk.HueSDK;
import com.fenmetro.huesdk.MemCache;
import com.fenmetro.huesdk.command.schedules.ChangeScheduleAttributeCommand;
import com.fenmetro.huesdk.utils.MemCacheMissingException;
import com.fenmetro.huesdk.utils.TimePattern;

public class ScheduleUpdateData {

    @SerializedName("status")
    private String status;

    @SerializedName("name")
    public String name;

    @SerializedName("description")
    public String description;

    @SerializedName("localtime")
    private String localtime;

    /**
     * Transient, so Gson never serializes the cache into the update body.
     */
    private final transient MemCache memCache;

    public static ScheduleUpdateData build() throws MemCacheMissingException {
        // Propagates MemCacheMissingException when HueSDK has no cache, so no instance exists
        // without one.
        return new ScheduleUpdateData(HueSDK.getMemCache());
    }

    private ScheduleUpdateData(MemCache memCache) {
        this.memCache = memCache;
    }

    public ScheduleUpdateData setTimePattern(TimePattern timePattern) {
        this.localtime = timePattern.asPatternString();
        return this;
    }

    public ScheduleUpdateData setEnabled(boolean enabled) {
        // Stored as the bridge's string form; copyToSchedule maps it back and treats any value
        // other than "enabled" as disabled.
        status = enabled ? "enabled" : "disabled";
        return this;
    }

    public ScheduleUpdateData setName(String name) {
        this.name = name;
        return this;
    }

    public ScheduleUpdateData setDescription(String description) {
        this.description = description;
        return this;
    }

    public void runForSchedule(String scheduleId) {
        memCache.runCommand(new ChangeScheduleAttributeCommand(memCache, scheduleId, this));
    }

    public void copyToSchedule(ScheduleData schedule) {
        if (name != null) {
            schedule.setName(name);
        }
        if (description != null) {
            schedule.setDescription(description);
        }
        if (localtime != null)  {
            schedule.setTimePattern(TimePattern.parsePattern(localtime));
        }
        if (status != null) {
            schedule.setEnabled("enabled".equals(status));
        }
    }
}
