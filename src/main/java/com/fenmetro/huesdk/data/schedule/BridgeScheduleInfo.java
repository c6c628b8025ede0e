/*
 * Maps one schedule as the bridge reports it, using Gson field names, and
 * ScheduleData.updateWithScheduleInfo reads it to refresh a local schedule. The bridge's own id is
 * kept outside the JSON and is set separately after parsing. A time pattern may arrive in either
 * of two fields, and getTimePattern and setTimePattern hide which one holds it.
 */
package com.fenmetro.huesdk.data.schedule;

import com.google.gson.annotations.SerializedName;

public class BridgeScheduleInfo {
    /**
     * Marked transient, so Gson neither reads nor writes it; the caller must fill it with
     * setIdOnBridge after parsing.
     */
    private transient int idOnBridge;

    @SerializedName("name")
    private String name;
    @SerializedName("description")
    private String description;
    @SerializedName("command")
    private ScheduleCommand command;
    @SerializedName("starttime")
    private String startTime;
    @SerializedName("status")
    private String status;

    @SerializedName("time")
    private String time;

    @SerializedName("localtime")
    private String localTime;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    private String getTime() {
        return time;
    }

    private void setTime(String time) {
        this.time = time;
    }

    private String getLocalTime() {
        return localTime;
    }

    private void setLocalTime(String localTime) {
        this.localTime = localTime;
    }

    /**
     * Prefers localtime when it is non-null and non-empty, and otherwise falls back to time, which
     * may itself be null; for example, a localtime of "" with time set returns time.
     */
    public String getTimePattern() {
        if(getLocalTime() != null && getLocalTime().length() != 0) {
            return getLocalTime();
        }
        return getTime();
    }

    /**
     * Nulls out time so getTimePattern cannot fall back to an old value, and stores the pattern
     * only in localtime.
     */
    public void setTimePattern(String timePattern) {
        setTime(null);
        setLocalTime(timePattern);
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public ScheduleCommand getCommand() {
        return command;
    }

    public void setCommand(ScheduleCommand command) {
        this.command = command;
    }

    public int getIdOnBridge() {
        return idOnBridge;
    }

    public void setIdOnBridge(int idOnBridge) {
        this.idOnBridge = idOnBridge;
    }
}
