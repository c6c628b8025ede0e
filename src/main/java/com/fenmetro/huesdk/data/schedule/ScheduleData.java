/*
 * Holds one schedule as the app sees it: name, time pattern, flags and sort order. Its state on
 * each bridge is kept as a list of ScheduleBridgeConnectionData entries keyed by bridge serial.
 * ScheduleBuilder fills it through addLight, and bridge data comes in through
 * updateWithScheduleInfo and updateLights, which create or replace the entry for a serial. The
 * methods that change entries are synchronized on the instance, and the list is copy-on-write so
 * readers can iterate meanwhile. The fade is read back from the first stored light's transition
 * time, and compareTo sorts by order, then time of day.
 */
package com.fenmetro.huesdk.data.schedule;

import android.support.annotation.NonNull;

import com.fenmetro.huesdk.utils.Logger;
import com.fenmetro.huesdk.utils.TimePattern;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScheduleData implements Comparable<ScheduleData> {
    private static final Logger logger = Logger.create(ScheduleData.class);

    public static final String SLEEP_TIMER_ID = "sleep_timer";

    /**
     * Fixed at construction: a random UUID by default, or the id passed in.
     */
    private final String id;

    private String name;
    private String description;
    private TimePattern timePattern;
    private boolean enabled;
    private boolean autoDelete;
    private String startTime;
    private int order;

    /**
     * Copy-on-write, so getBridgeConnections can hand out the live list while the synchronized
     * methods change it.
     */
    private final List<ScheduleBridgeConnectionData> bridgeConnectionData;

    public ScheduleData() {
        this(UUID.randomUUID().toString());
    }

    public ScheduleData(String scheduleId) {
        this.id = scheduleId;
        this.bridgeConnectionData = new CopyOnWriteArrayList<>();
    }

    /**
     * Lists serials in list order; a serial with two entries appears twice.
     */
    public List<String> getSupportedBridgeSerials() {
        List<String> bridgeSerials = new ArrayList<>();

        for (ScheduleBridgeConnectionData bridgeConnectionData : this.bridgeConnectionData) {
            bridgeSerials.add(bridgeConnectionData.bridgeSerial);
        }

        return bridgeSerials;
    }

    public List<ScheduleBridgeConnectionData> getBridgeConnections() {
        return bridgeConnectionData;
    }

    /**
     * Replaces the contents rather than the list object, so lists already returned by
     * getBridgeConnections see the change.
     */
    public void setBridgeConnections(List<ScheduleBridgeConnectionData> bridgeConnections) {
        this.bridgeConnectionData.clear();
        this.bridgeConnectionData.addAll(bridgeConnections);
    }

    /**
     * Returns the first entry with this serial, or null if there is none.
     */
    public ScheduleBridgeConnectionData getBridgeConnection(String bridgeSerial) {
        for (ScheduleBridgeConnectionData bridgeConnectionData : this.bridgeConnectionData) {
            if (bridgeConnectionData.bridgeSerial.equals(bridgeSerial)) {
                return bridgeConnectionData;
            }
        }

        return null;
    }

    /**
     * Rebuilds this serial's entry from the bridge's report. The header fields are overwritten,
     * and only the old entry's lights carry over; its idInDatabase and scheduleId are not copied,
     * so the new entry starts with 0 and null. The new entry goes to the end of the list. The
     * report's command must be non-null.
     */
    public synchronized void updateWithScheduleInfo(BridgeScheduleInfo scheduleInfo, String bridgeSerial) {
        setName(scheduleInfo.getName());
        setDescription(scheduleInfo.getDescription());
        setTimePattern(TimePattern.parsePattern(scheduleInfo.getTimePattern()));
        // Only the exact status "enabled" gives true; any other value or null gives false.
        setEnabled("enabled".equals(scheduleInfo.getStatus()));
        setStartTime(scheduleInfo.getStartTime());

        List<ScheduleLightData> lights = new ArrayList<>();
        ListIterator<ScheduleBridgeConnectionData> iterator = this.bridgeConnectionData.listIterator();

        Set<ScheduleBridgeConnectionData> toRemove = new HashSet<>();

        while(iterator.hasNext()) {
            ScheduleBridgeConnectionData bridgeConnectionData =  iterator.next();

            if (bridgeConnectionData.bridgeSerial.equals(bridgeSerial)) {
                lights.addAll(bridgeConnectionData.getLights());
                toRemove.add(bridgeConnectionData);
                // Stops at the first match, so only that entry's lights are collected.
                break;
            }
        }

        this.bridgeConnectionData.removeAll(toRemove);

        ScheduleBridgeConnectionData scheduleBridgeConnectionData = new ScheduleBridgeConnectionData(bridgeSerial, scheduleInfo.getCommand().getSceneId(), scheduleInfo.getIdOnBridge());

        scheduleBridgeConnectionData.addLights(lights);

        this.bridgeConnectionData.add(scheduleBridgeConnectionData);
    }

    /**
     * Replaces the lights of every entry with this serial. When there is none, it adds a new entry
     * holding them, whose idOnBridge is -1.
     */
    public synchronized void updateLights(List<ScheduleLightData> lights, String bridgeSerial) {
        boolean found = false;

        for (ScheduleBridgeConnectionData bridgeConnectionData : this.bridgeConnectionData) {
            if (bridgeConnectionData.bridgeSerial.equals(bridgeSerial)) {
                found = true;

                bridgeConnectionData.clearLights();
                bridgeConnectionData.addLights(lights);
            }
        }

        if (!found) {
            ScheduleBridgeConnectionData bridgeConnectionData = new ScheduleBridgeConnectionData(bridgeSerial);
            bridgeConnectionData.addLights(lights);
            this.bridgeConnectionData.add(bridgeConnectionData);
        }
    }

    /**
     * In each entry for the serial, a light with the same uniqueId is removed before the new one
     * is appended, so re-adding a light replaces it and moves it to the end.
     */
    public synchronized void addLight(ScheduleLightData scheduleLightData, String bridgeSerial) {
        boolean found = false;

        for (ScheduleBridgeConnectionData data : this.bridgeConnectionData) {
            if (data.bridgeSerial.equals(bridgeSerial)) {
                found = true;

                data.clearLightById(scheduleLightData.getUniqueId());
                data.addLight(scheduleLightData);
            }
        }

        if (!found) {
            ScheduleBridgeConnectionData bridgeConnectionData = new ScheduleBridgeConnectionData(bridgeSerial);
            bridgeConnectionData.addLight(scheduleLightData);
            this.bridgeConnectionData.add(bridgeConnectionData);
        }
    }

    /**
     * Uses the transition time of the first light in the first entry that has any lights;
     * ScheduleBuilder gives every light the same value. Returns -1 when no entry has lights, and 4
     * when that light's transition time is unset.
     */
    public int getFadeDuration() {
        Iterator<ScheduleBridgeConnectionData> iterator = this.bridgeConnectionData.iterator();
        ScheduleLightData scheduleLightData = null;

        while (iterator.hasNext()) {
            ScheduleBridgeConnectionData data = iterator.next();
            if (!data.getLights().isEmpty()) {
                scheduleLightData = data.getLights().get(0);
                break;
            }
        }

        if (scheduleLightData != null) {
            return scheduleLightData.getTransitionTime();
        }

        return -1;
    }

    /**
     * Integer division at 600 units per minute: 18000 gives 30, while the default 4 and the -1
     * case both give 0.
     */
    public int getFadeMinutes() {
        return getFadeDuration() / 600;
    }

    public String getId() {
        return id;
    }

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

    public TimePattern getTimePattern() {
        return timePattern;
    }

    public void setTimePattern(TimePattern timePattern) {
        this.timePattern = timePattern;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isAutoDelete() {
        return autoDelete;
    }

    public void setAutoDelete(boolean autoDelete) {
        this.autoDelete = autoDelete;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public int compareTo(@NonNull ScheduleData o) {
        // Sorts by order first, then by minutes since midnight; for example, 07:30 is 450 and
        // sorts before 08:00 at 480. Both schedules need a time pattern.
        int compare = getOrder() - o.getOrder();

        if(compare == 0) {
            // Time pattern fields 4 and 5 hold the hour and the minute
            int localDate = getTimePattern().get(4) * 60 + getTimePattern().get(5);
            int oDate = o.getTimePattern().get(4) * 60 + o.getTimePattern().get(5);

            return localDate - oDate;
        }

        return compare;
    }

    /**
     * Compares every field, including the bridge entries in list order.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ScheduleData that = (ScheduleData) o;

        if (enabled != that.enabled) return false;
        if (autoDelete != that.autoDelete) return false;
        if (order != that.order) return false;
        if (id != null ? !id.equals(that.id) : that.id != null)
            return false;
        if (bridgeConnectionData != null ? !bridgeConnectionData.equals(that.bridgeConnectionData) : that.bridgeConnectionData != null)
            return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (description != null ? !description.equals(that.description) : that.description != null)
            return false;
        if (timePattern != null ? !timePattern.equals(that.timePattern) : that.timePattern != null)
            return false;
        return startTime != null ? startTime.equals(that.startTime) : that.startTime == null;

    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (bridgeConnectionData != null ? bridgeConnectionData.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (timePattern != null ? timePattern.hashCode() : 0);
        result = 31 * result + (enabled ? 1 : 0);
        result = 31 * result + (autoDelete ? 1 : 0);
        result = 31 * result + (startTime != null ? startTime.hashCode() : 0);
        result = 31 * result + order;
        return result;
    }
}
