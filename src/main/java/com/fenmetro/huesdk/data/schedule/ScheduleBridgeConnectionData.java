/*
 * Holds what one schedule has on one bridge, keyed by that bridge's serial: its id there, a scene
 * id, a schedule id, a database id and the light states the schedule sets. ScheduleData keeps a
 * list of these entries and finds one by comparing bridgeSerial. The lights sit in a
 * CopyOnWriteArrayList, so readers can iterate it while lights are added or removed.
 */
package com.fenmetro.huesdk.data.schedule;

import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScheduleBridgeConnectionData {
    /**
     * Stays -1 unless the three-argument constructor or setIdOnBridge supplies a value.
     */
    private int idOnBridge = -1;
    private int idInDatabase;
    private String sceneId;
    private String scheduleId;

    public final String bridgeSerial;

    /**
     * Created in the constructor and final, so it is never null; getLights returns this live list,
     * and changes made through it show up here.
     */
    private final List<ScheduleLightData> lights;

    public ScheduleBridgeConnectionData(String bridgeSerial) {
        this.bridgeSerial = bridgeSerial;
        this.lights = new CopyOnWriteArrayList<>();
    }

    public ScheduleBridgeConnectionData(String bridgeSerial, String sceneId, int idOnBridge) {
        this(bridgeSerial);
        this.sceneId = sceneId;
        this.idOnBridge = idOnBridge;
    }

    public int getIdInDatabase() {
        return idInDatabase;
    }

    public void setIdInDatabase(int idInDatabase) {
        this.idInDatabase = idInDatabase;
    }

    public int getIdOnBridge() {
        return idOnBridge;
    }

    public void setIdOnBridge(int idOnBridge) {
        this.idOnBridge = idOnBridge;
    }

    public String getSceneId() {
        return sceneId;
    }

    public void setSceneId(String sceneId) {
        this.sceneId = sceneId;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    public void addLight(ScheduleLightData data) {
        this.lights.add(data);
    }

    /**
     * Appends in the order given and does not drop duplicate uniqueIds, unlike
     * ScheduleData.addLight, which removes the old light first.
     */
    public void addLights(List<ScheduleLightData> data) {
        this.lights.addAll(data);
    }

    public List<ScheduleLightData> getLights() {
        return lights;
    }

    public void clearLights() {
        this.lights.clear();
    }

    /**
     * Removes only the first light whose uniqueId equals the argument, and leaves the list
     * unchanged when none does. Every light scanned must have a non-null uniqueId. Removing inside
     * the loop is allowed because the copy-on-write iterator walks a snapshot.
     */
    public void clearLightById(String uniqueId) {
        ListIterator<ScheduleLightData> iterator = lights.listIterator();

        while(iterator.hasNext()) {
            ScheduleLightData lightData =  iterator.next();

            if (lightData.getUniqueId().equals(uniqueId)) {
                lights.remove(lightData);
                break;
            }
        }
    }

    /**
     * Lights are compared in list order, so the same lights added in a different order make two
     * entries unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ScheduleBridgeConnectionData that = (ScheduleBridgeConnectionData) o;

        if (idOnBridge != that.idOnBridge) return false;
        if (idInDatabase != that.idInDatabase) return false;
        if (bridgeSerial != null ? !bridgeSerial.equals(that.bridgeSerial) : that.bridgeSerial != null)
            return false;
        if (lights != null ? !lights.equals(that.lights) : that.lights != null) return false;
        if (sceneId != null ? !sceneId.equals(that.sceneId) : that.sceneId != null) return false;
        return scheduleId != null ? scheduleId.equals(that.scheduleId) : that.scheduleId == null;

    }

    /**
     * The hash covers lights and the other mutable fields, so it changes whenever they do; an
     * instance held in a hash-based set must not change while it is there.
     */
    @Override
    public int hashCode() {
        int result = bridgeSerial != null ? bridgeSerial.hashCode() : 0;
        result = 31 * result + (lights != null ? lights.hashCode() : 0);
        result = 31 * result + (sceneId != null ? sceneId.hashCode() : 0);
        result = 31 * result + idOnBridge;
        result = 31 * result + idInDatabase;
        result = 31 * result + (scheduleId != null ? scheduleId.hashCode() : 0);
        return result;
    }
}
