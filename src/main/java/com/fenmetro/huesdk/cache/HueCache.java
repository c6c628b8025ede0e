/*
 * Combines ten table adapters behind the bridge, light, group, snapshot and schedule store
 * interfaces, and registers the same adapter instances with one BaseDatabase. Reads assemble whole
 * objects from several tables: plain groups get their lights, multi-bridge groups get their child
 * groups, snapshots get their stored light states laid over cached lights, and schedules get their
 * bridge connections with each connection's lights. Writes and deletes fan out from the parent
 * table to its link tables, and some deletes must read child rows before the parent link rows go.
 */
package com.fenmetro.huesdk.cache;

import android.content.Context;

import com.fenmetro.huesdk.cache.stores.BridgeStore;
import com.fenmetro.huesdk.cache.stores.GroupStore;
import com.fenmetro.huesdk.cache.stores.HelperStore;
import com.fenmetro.huesdk.cache.stores.LightStore;
import com.fenmetro.huesdk.cache.stores.ScheduleStore;
import com.fenmetro.huesdk.cache.stores.SnapshotStore;
import com.fenmetro.huesdk.cache.tables.BridgeTable;
import com.fenmetro.huesdk.cache.tables.GroupLightConnectionTable;
import com.fenmetro.huesdk.cache.tables.GroupTable;
import com.fenmetro.huesdk.cache.tables.LightTable;
import com.fenmetro.huesdk.cache.tables.MultiBridgeGroupTable;
import com.fenmetro.huesdk.cache.tables.ScheduleBridgeConnectionTable;
import com.fenmetro.huesdk.cache.tables.ScheduleLightTable;
import com.fenmetro.huesdk.cache.tables.ScheduleTable;
import com.fenmetro.huesdk.cache.tables.SnapshotLightTable;
import com.fenmetro.huesdk.cache.tables.SnapshotTable;
import com.fenmetro.huesdk.data.bridge.BridgeData;
import com.fenmetro.huesdk.data.group.BaseGroup;
import com.fenmetro.huesdk.data.group.GroupData;
import com.fenmetro.huesdk.data.group.MultiBridgeGroup;
import com.fenmetro.huesdk.data.light.LightData;
import com.fenmetro.huesdk.data.schedule.ScheduleBridgeConnectionData;
import com.fenmetro.huesdk.data.schedule.ScheduleData;
import com.fenmetro.huesdk.data.schedule.ScheduleLightData;
import com.fenmetro.huesdk.data.snapshot.SceneData;
import com.fenmetro.huesdk.data.snapshot.SceneLightConfig;
import com.fenmetro.huesdk.data.snapshot.SnapshotData;
import com.fenmetro.huesdk.data.snapshot.SnapshotLightData;
import com.fenmetro.huesdk.utils.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * Single entry point for the cache, so callers never touch the tables directly and multi-table
 * reads and writes stay consistent.
 */
public class HueCache implements HelperStore, BridgeStore, LightStore, GroupStore, SnapshotStore, ScheduleStore {

    /**
     * Built once in the constructor from the adapter list, so it wraps the same table objects that
     * the store methods below query.
     */
    private final BaseDatabase database;
    private static final Logger logger = Logger.create(HueCache.class);
    /**
     * Field initializers run before the constructor body, so every table instance already exists
     * when buildTablesList collects them.
     */
    private BridgeTable bridgeTable = new BridgeTable();
    private LightTable lightTable = new LightTable();
    private GroupTable groupTable = new GroupTable();
    private GroupLightConnectionTable groupLightConnectionTable = new GroupLightConnectionTable();
    private MultiBridgeGroupTable multiBridgeGroupTable = new MultiBridgeGroupTable();
    private SnapshotTable snapshotTable = new SnapshotTable();
    private SnapshotLightTable snapshotLightTable = new SnapshotLightTable();
    private ScheduleTable scheduleTable = new ScheduleTable();
    private ScheduleBridgeConnectionTable scheduleBridgeConnectionTable = new ScheduleBridgeConnectionTable();
    private ScheduleLightTable scheduleLightTable = new ScheduleLightTable();

    /**
     * Builds the adapter list first because BaseDatabase takes it as a constructor argument and
     * the final field can only be set once.
     */
    public HueCache(Context context) {

        List<BaseTableAdapter> adapters = buildTablesList();

        database = new BaseDatabase(context, adapters);
    }

    /**
     * Adds every table field exactly once, in a fixed order, and returns a new list on each call.
     */
    private List<BaseTableAdapter> buildTablesList() {
        List<BaseTableAdapter> adapters = new ArrayList<>();

        adapters.add(bridgeTable);
        adapters.add(lightTable);
        adapters.add(groupTable);
        adapters.add(groupLightConnectionTable);
        adapters.add(multiBridgeGroupTable);
        adapters.add(snapshotTable);
        adapters.add(snapshotLightTable);
        adapters.add(scheduleTable);
        adapters.add(scheduleBridgeConnectionTable);
        adapters.add(scheduleLightTable);

        return adapters;
    }

    @Override
    public BridgeData getBridgeById(String bridgeId) {
        return bridgeTable.getBridgeById(bridgeId);
    }

    @Override
    public BridgeData getBridgeBySerial(String bridgeSerialNumber) {
        return bridgeTable.getBridgeBySerial(bridgeSerialNumber);
    }

    @Override
    public List<BridgeData> getBridges() {
        return bridgeTable.getBridges();
    }

    @Override
    public List<BridgeData> getActiveBridges() {
        return bridgeTable.getActiveBridges();
    }

    @Override
    public void saveBridge(BridgeData bridge) {
        bridgeTable.saveBridge(bridge);
    }

    @Override
    public void saveBridges(List<BridgeData> bridges) {
        bridgeTable.saveBridges(bridges);
    }

    @Override
    public void setActiveBridges(List<String> saveActiveBridgesSerials) {
        bridgeTable.setActiveBridges(saveActiveBridgesSerials);
    }

    @Override
    public List<LightData> getLights() {
        return lightTable.getLights();
    }

    /**
     * Converts the list to an array so the varargs overload does the lookup. An empty list becomes
     * a zero-length array.
     */
    public List<LightData> getLights(List<String> ids) {
        String[] idsList = new String[ids.size()];
        ids.toArray(idsList);

        return getLights(idsList);
    }

    @Override
    public List<LightData> getLights(String... lightUniqueIds) {
        return lightTable.getLights(lightUniqueIds);
    }


    @Override
    public List<LightData> getLightsByBridge(String bridgeId) {
        return lightTable.getLightsByBridge(bridgeId);
    }

    @Override
    public List<LightData> getLightsByBridges(String... bridgeSerialNumbers) {
        return lightTable.getLightsByBridges(bridgeSerialNumbers);
    }

    @Override
    public List<LightData> getLightsOnBridgeById(String bridgeId, int... lightIds) {
        return lightTable.getLightsOnBridgeById(bridgeId, lightIds);
    }

    @Override
    public LightData getLight(String lightUniqueId) {
        return lightTable.getLight(lightUniqueId);
    }

    @Override
    public void updateLights(List<LightData> lights, boolean setModified) {
        lightTable.updateLights(lights, setModified);
    }

    @Override
    public void updateLight(LightData light, boolean setModified) {
        lightTable.updateLight(light, setModified);
    }

    @Override
    public void deleteLightsOnBridgeExcept(String bridgeId, int... exceptIds) {
        lightTable.deleteLightsOnBridgeExcept(bridgeId, exceptIds);
    }

    @Override
    public void deleteLight(String lightUniqueId) {
        lightTable.deleteLight(lightUniqueId);
    }

    /**
     * Looks in the plain group table first and falls back to the multi-bridge table only on a
     * miss. Returns null when neither table has the id.
     */
    @Override
    public BaseGroup getGroup(String groupId) {
        //try load actual group
        GroupData group = groupTable.getGroup(groupId);
        if (group != null) {
            //is it a hue group?
            loadLightsForGroup(group);

            return group;
        } else {
            return loadMultiBridgeGroup(groupId);
        }
    }

    /**
     * Plain groups come first in the result, each with its lights loaded, and multi-bridge groups
     * with their children follow.
     */
    @Override
    public List<BaseGroup> getGroups() {
        //put in  list the groups that are on bridge
        List<BaseGroup> allGroups = new ArrayList<>();
        for (GroupData group : groupTable.getGroups()) {
            loadLightsForGroup(group);
            allGroups.add(group);
        }

        //load the umbrella groups
        List<MultiBridgeGroup> multiGroups = loadMultiBridgeGroups();

        allGroups.addAll(multiGroups);

        return allGroups;
    }

    /**
     * A multi-bridge group is added whole, with all its child groups, as soon as any one child
     * lives on the given bridge.
     */
    @Override
    public List<BaseGroup> getGroupsOnBridge(String bridgeSerial) {
        List<BaseGroup> groups = new ArrayList<>();

        //put in  list the groups that are on bridge
        for (GroupData group : groupTable.getGroupsOnBridge(bridgeSerial)) {
            loadLightsForGroup(group);
            groups.add(group);
        }

        //load the groups from all umbrella groups that have group on that bridge
        for (MultiBridgeGroup group : loadMultiBridgeGroups()) {
            if (group.containsGroupOnBridge(bridgeSerial)) {
                //add whole umbrella group
                groups.add(group);
            }
        }

        return groups;
    }

    /**
     * Same as getGroupsOnBridge, but matches a plain group or umbrella child on any of the given
     * serials.
     */
    @Override
    public List<BaseGroup> getGroupsOnBridges(String... bridgeSerials) {
        List<BaseGroup> groups = new ArrayList<>();

        //put in  list the groups that are on bridge
        for (GroupData group : groupTable.getGroupsOnBridges(bridgeSerials)) {
            loadLightsForGroup(group);
            groups.add(group);
        }

        //load the groups from all umbrella groups that have group on that bridge
        for (MultiBridgeGroup group : loadMultiBridgeGroups()) {
            if (group.containsGroupOnAnyBridge(bridgeSerials)) {
                //add whole umbrella group
                groups.add(group);
            }
        }

        return groups;
    }

    /**
     * Routes by concrete type. Multi-bridge groups are saved together with their children. A
     * BaseGroup of any other type is silently not saved.
     */
    @Override
    public void saveGroup(BaseGroup group, boolean saveModifiedSince) {
        if (group instanceof GroupData) {
            saveGroupData((GroupData) group, saveModifiedSince);
        } else if (group instanceof MultiBridgeGroup) {
            saveMultiBridgeGroup((MultiBridgeGroup) group, true, saveModifiedSince);
        }
    }

    /**
     * Save multi group metadata without the child groups.
     *
     * @param group - the multi group object
     */
    public void saveMultiGroupMetadata(MultiBridgeGroup group) {
        saveMultiBridgeGroup(group, false, false);
    }

    /**
     * Saves each group one at a time through saveGroup, so mixed plain and multi-bridge lists are
     * each routed by type.
     */
    @Override
    public void saveGroups(List<? extends BaseGroup> groups, boolean saveModifiedSince) {
        for (BaseGroup group : groups) {
            saveGroup(group, saveModifiedSince);
        }
    }

    @Override
    public void saveGroupWithParentId(BaseGroup group, String multibridgeGroupId) {
        groupTable.saveGroupWithParentId(group, multibridgeGroupId);
    }

    /**
     * Removes the group row and then its light links. Multi-bridge metadata is left untouched.
     */
    @Override
    public void deleteGroup(String groupId) {
        groupTable.deleteGroup(groupId);
        groupLightConnectionTable.deleteLightsInGroup(groupId);
    }

    /**
     * Link cleanup uses only the ids the group table reports as deleted, and the same ids are
     * returned to the caller.
     */
    @Override
    public List<String> deleteGroupsOnBridgeExcept(String bridgeId, String... exceptIds) {
        List<String> deletedIds = groupTable.deleteGroupsOnBridgeExcept(bridgeId, exceptIds);
        for (String deletedId : deletedIds) {
            groupLightConnectionTable.deleteLightsInGroup(deletedId);
        }

        return deletedIds;
    }

    /**
     * Delete multi group metadata
     */
    public void deleteMultiGroupMetadata(String groupId) {
        multiBridgeGroupTable.deleteMultiGroup(groupId);
    }

    /**
     * Resolves the light's bridge serial, then looks the bridge up by serial. If getLight returns
     * null for an unknown id, the chained call throws NullPointerException.
     */
    @Override
    public BridgeData getBridgeForLight(String lightUniqueId) {
        return getBridgeBySerial(getLight(lightUniqueId).getBridgeSerialNumber());
    }

    /**
     * The link table stores bridge-local integer light ids, which are unboxed into an int array
     * for the bridge-scoped lookup. For example, links [3, 5] become {3, 5} on the given bridge.
     */
    @Override
    public List<LightData> getLightsInGroup(String bridgeSerial, String groupId) {
        List<Integer> lightIdsInHueGroup = groupLightConnectionTable.getIdsByGroup(groupId);

        int[] lightIds = new int[lightIdsInHueGroup.size()];
        for (int i = 0; i < lightIdsInHueGroup.size(); i++) {
            lightIds[i] = lightIdsInHueGroup.get(i);
        }

        return getLightsOnBridgeById(bridgeSerial, lightIds);
    }

    /**
     * Each snapshot row gets its light states attached through loadLightsForSnapshot, which costs
     * one extra query per snapshot.
     */
    @Override
    public List<SnapshotData> getSnapshots() {
        List<SnapshotData> snapshots = snapshotTable.getSnapshots();
        for (SnapshotData snapshot : snapshots) {
            snapshot.addLights(loadLightsForSnapshot(snapshot.getId()));
        }

        return snapshots;
    }

    @Override
    public List<SnapshotData> getSnapshotsOnBridge(String bridgeSerial) {
        List<SnapshotData> snapshots = snapshotTable.getSnapshotsOnBridge(bridgeSerial);
        for (SnapshotData snapshot : snapshots) {
            snapshot.addLights(loadLightsForSnapshot(snapshot.getId()));
        }

        return snapshots;
    }

    @Override
    public List<SnapshotData> getSnapshotsOnBridges(String... bridgeSerials) {
        List<SnapshotData> snapshots = snapshotTable.getSnapshotsOnBridges(bridgeSerials);
        for (SnapshotData snapshot : snapshots) {
            snapshot.addLights(loadLightsForSnapshot(snapshot.getId()));
        }

        return snapshots;
    }

    /**
     * Lights are attached only when the snapshot exists, so an unknown id returns null without
     * error.
     */
    @Override
    public SnapshotData getSnapshot(String snapshotId) {
        SnapshotData snapshotData = snapshotTable.getSnapshot(snapshotId);
        if (snapshotData != null) {
            snapshotData.addLights(loadLightsForSnapshot(snapshotId));
        }

        return snapshotData;
    }

    @Override
    public String getSnapshotIdBySceneId(String bridgeSerial, String sceneId) {
        return snapshotTable.getSnapshotIdBySceneId(bridgeSerial, sceneId);
    }

    /**
     * Writes the snapshot row, then converts each LightData into a SnapshotLightData and stores
     * the whole set under the snapshot id.
     */
    @Override
    public void saveSnapshot(SnapshotData snapshot) {
        snapshotTable.saveSnapshot(snapshot);

        List<SnapshotLightData> lightsInSnapshot = new ArrayList<>();
        for (LightData light : snapshot.getLights()) {
            lightsInSnapshot.add(SnapshotLightData.fromLightData(light));
        }

        snapshotLightTable.saveLights(snapshot.getId(), lightsInSnapshot);
    }

    @Override
    public void addSceneToSnapshot(String snapshotId, String bridgeSerial, String sceneId, String scenePrefix, boolean isPublic) {
        snapshotTable.addSceneToSnapshot(snapshotId, bridgeSerial, sceneId, scenePrefix, isPublic);
    }

    @Override
    public void renameSnapshot(String snapshotId, String name, boolean saveModifiedSince) {
        snapshotTable.renameSnapshot(snapshotId, name, saveModifiedSince);
    }

    /**
     * Removes the snapshot row and then its stored light states.
     */
    @Override
    public void deleteSnapshot(String snapshotId) {
        snapshotTable.deleteSnapshot(snapshotId);
        snapshotLightTable.deleteLightsInSnapshot(snapshotId);
    }

    @Override
    public void updateSnapshotOrder(List<String> orderedSnapshotIds) {
        snapshotTable.updateSnapshotOrder(orderedSnapshotIds);
    }

    @Override
    public void deletePublicScenesOnBridgeExcept(String bridgeSerial, List<String> exceptSnapshotIds) {
        snapshotTable.deletePublicScenesOnBridgeExcept(bridgeSerial, exceptSnapshotIds);
    }

    @Override
    public void updateSnapshotPrivacy(String snapshotId, boolean isPublic) {
        snapshotTable.updateSnapshotPrivacy(snapshotId, isPublic);
    }

    /**
     * Writes one light state through the same per-light save that updateLightsInSnapshot uses for
     * new lights.
     */
    public void updateSnapshotLight(String snapshotId, SnapshotLightData light) {
        snapshotLightTable.saveLight(snapshotId, light, true);
    }

    /**
     * Synchronized so two scene updates cannot both miss the scene-to-snapshot mapping and create
     * two snapshots for one scene. Reuses the snapshot mapped to the scene or starts a new one,
     * syncs its name, privacy and per-light states from the scene, drops lights on this bridge
     * that left the scene, records the scene id and saves everything.
     */
    public synchronized void updateSnapshotFromSceneData(String bridgeSerial, SceneData sceneData) {
        String snapshotId = getSnapshotIdBySceneId(bridgeSerial, sceneData.getSceneId());

        SnapshotData snapshot = null;
        // No snapshot is mapped to this scene on this bridge yet, so a fresh one is built from the
        // scene's name.
        if (snapshotId == null) {
            //create new snapshot with the details from scene
            snapshot = new SnapshotData();
            snapshot.setName(sceneData.getName());
        } else {
            snapshot = getSnapshot(snapshotId);
            if (!snapshot.getName().equals(sceneData.getName())) {
                //snapshot already in the cache, the name must have changed, update it
                snapshot.setName(sceneData.getName());
            }
        }

        //the privacy might have changed
        snapshot.setPublic(sceneData.isPublic());

        // Scene light config keys are bridge-local light ids held as strings. For example, keys
        // "2" and "7" become {2, 7}. A non-numeric key makes parseInt throw.
        int[] lightIds = new int[sceneData.getLightConfig().size()];
        int index = 0;

        for (String lightId : sceneData.getLightConfig().keySet()) {
            lightIds[index++] = Integer.parseInt(lightId);
        }

        //loop only for lights in scene
        for (LightData snapshotLight : getLightsOnBridgeById(bridgeSerial, lightIds)) {
            //get light config from scene by bridge light id
            SceneLightConfig sceneLightConfig = sceneData.getLightConfig().get(String.valueOf(snapshotLight.getId()));

            //try to update current state in snapshot from the value from scene, otherwise create new light state and add it
            LightData lightInSnapshot = snapshot.getLightData(snapshotLight.getUniqueId());
            // A light already in the snapshot is updated in place. Otherwise a new light is built
            // with this bridge serial and bridge-local id and then added.
            if (lightInSnapshot != null) {
                //the light is already present, just update snapshot light state
                SnapshotLightData sceneLight = sceneLightConfig.toLightData(snapshotLight.getUniqueId());
                sceneLight.copyToLight(lightInSnapshot);
            } else {
                //was not created before, create new
                snapshot.addLight(sceneLightConfig.toLightData(snapshotLight.getUniqueId()).toNewLight(bridgeSerial, snapshotLight.getId()));
            }
        }

        //remove lights on this bridge that are no longer in the scene
        ListIterator<LightData> iterator = snapshot.getLights().listIterator();
        while (iterator.hasNext()) {
            LightData light = iterator.next();
            if (light.getBridgeSerialNumber().equals(bridgeSerial) && !sceneData.getLightIds().contains(light.getId())) {
                iterator.remove();
            }
        }

        // The scene id is recorded before saving, so later calls for the same scene find this
        // snapshot through getSnapshotIdBySceneId.
        snapshot.addSceneId(bridgeSerial, sceneData.getSceneId());
        saveSnapshot(snapshot);
    }

    /**
     * Diffs by unique id against the cached snapshot. It adds lights missing from the cache and
     * deletes cached lights missing from the new set. Lights present in both are not rewritten,
     * and the snapshot row itself is not saved.
     */
    public void updateLightsInSnapshot(SnapshotData snapshot) {
        SnapshotData cachedSnapshot = getSnapshot(snapshot.getId());

        for (LightData light : snapshot.getLights()) {
            //if not saved previously, save
            if (!cachedSnapshot.getLightIds().contains(light.getUniqueId())) {
                //save to snapshot
                SnapshotLightData lightData = SnapshotLightData.fromLightData(light);
                snapshotLightTable.saveLight(snapshot.getId(), lightData, true);
            }
        }

        //delete lights from snapshot that are not in new set
        for (LightData light : cachedSnapshot.getLights()) {
            if (!snapshot.getLightIds().contains(light.getUniqueId())) {
                snapshotLightTable.deleteLight(snapshot.getId(), light.getUniqueId());
            }
        }
    }

    /**
     * Copies each stored light state onto the live cached light and writes it back with
     * setModified false. Stored states whose light is no longer cached are skipped.
     */
    public void applySnapshot(String snapshotId) {
        List<SnapshotLightData> snapshotLights = snapshotLightTable.getLightsForSnapshot(snapshotId);
        for (SnapshotLightData snapshotLight : snapshotLights) {
            LightData lightToUpdate = lightTable.getLight(snapshotLight.getUniqueId());
            if (lightToUpdate != null) {
                snapshotLight.copyToLight(lightToUpdate);
                lightTable.updateLight(lightToUpdate, false);
            }
        }
    }

    /**
     * Each schedule light is turned into a SceneLightConfig and then a SnapshotLightData, so the
     * same copyToLight path as snapshots writes the state. Lights missing from the light table are
     * skipped. An unknown schedule id makes getSchedule return null, and the next line then
     * throws.
     */
    public void applySchedule(String scheduleId) {
        ScheduleData scheduleData = getSchedule(scheduleId);

        List<ScheduleBridgeConnectionData> connections = scheduleData.getBridgeConnections();
        for (ScheduleBridgeConnectionData connection : connections) {
            List<ScheduleLightData> lightsInConnection = connection.getLights();

            for (ScheduleLightData scheduleLight : lightsInConnection) {
                LightData lightToUpdate = lightTable.getLight(scheduleLight.getUniqueId());
                if (lightToUpdate != null) {
                    SceneLightConfig lightConfig = scheduleLight.toSceneLightConfig();

                    SnapshotLightData lightData = lightConfig.toLightData(scheduleLight.getUniqueId());
                    lightData.copyToLight(lightToUpdate);

                    lightTable.updateLight(lightToUpdate, false);
                }
            }
        }
    }

    /**
     * Saves the schedule row, then each connection. The id returned for a saved connection becomes
     * the key its lights are stored under, so a connection must be saved before its lights.
     */
    @Override
    public void saveSchedule(ScheduleData scheduleData) {
        scheduleTable.saveSchedule(scheduleData);

        for (ScheduleBridgeConnectionData connection : scheduleData.getBridgeConnections()) {
            int connectionDbId = scheduleBridgeConnectionTable.saveConnectionData(connection, scheduleData.getId());

            scheduleLightTable.saveScheduleLights(connection.getLights(), connectionDbId);
        }
    }

    @Override
    public void saveSchedules(List<ScheduleData> schedules) {
        for (ScheduleData scheduleData : schedules) {
            saveSchedule(scheduleData);
        }
    }

    /**
     * Connections are read before deleteByScheduleId runs, because their database ids are needed
     * to delete the light rows. Reversing the order would leave those light rows behind.
     */
    @Override
    public void deleteSchedule(String scheduleId) {
        scheduleTable.deleteSchedule(scheduleId);

        List<ScheduleBridgeConnectionData> connections = scheduleBridgeConnectionTable.getByScheduleId(scheduleId);
        for (ScheduleBridgeConnectionData connection : connections) {
            scheduleLightTable.deleteByConnectionId(connection.getIdInDatabase());
        }

        scheduleBridgeConnectionTable.deleteByScheduleId(scheduleId);
    }

    /**
     * Deletes every schedule touching any of the given bridges unless its id is excepted. For
     * example, bridges {A} and except {s1} with schedules s1 and s2 on A deletes only s2, along
     * with s2's connections on all bridges.
     */
    public void deleteSchedulesOnBridgesExcept(Set<String> bridgesIds, Set<String> idsToExcept) {
        List<ScheduleData> allSchedulesOnBridges = getSchedulesByBridges(bridgesIds.toArray(new String[]{}));
        for (ScheduleData schedule : allSchedulesOnBridges) {
            if (!idsToExcept.contains(schedule.getId())) {
                deleteSchedule(schedule.getId());
            }
        }
    }

    @Override
    public ScheduleData getSchedule(String scheduleId) {
        ScheduleData scheduleData = scheduleTable.getSchedule(scheduleId);
        if (scheduleData != null) {
            loadConnectionsForSchedule(scheduleData);
        }

        return scheduleData;
    }

    @Override
    public List<ScheduleData> getSchedules() {
        List<ScheduleData> schedules = scheduleTable.getSchedules();

        for (ScheduleData schedule : schedules) {
            loadConnectionsForSchedule(schedule);
        }

        return schedules;
    }

    @Override
    public List<ScheduleData> getSchedules(String... scheduleIds) {
        List<ScheduleData> schedules = scheduleTable.getSchedules(scheduleIds);

        for (ScheduleData schedule : schedules) {
            loadConnectionsForSchedule(schedule);
        }

        return schedules;
    }

    /**
     * Collects schedule ids from connections on the given bridges into a HashSet. A schedule
     * connected to two of those bridges is therefore loaded once, and the set gives no order.
     */
    public List<ScheduleData> getSchedulesByBridges(String... bridgeSerials) {
        List<ScheduleBridgeConnectionData> connections = scheduleBridgeConnectionTable.getByBridges(bridgeSerials);
        Set<String> schedulesIds = new HashSet<>();
        for (ScheduleBridgeConnectionData connection : connections) {
            schedulesIds.add(connection.getScheduleId());
        }

        return getSchedules(schedulesIds.toArray(new String[]{}));
    }

    /**
     * Loads each connection's lights by its database id and then replaces the schedule's
     * connection list with the loaded one.
     */
    private void loadConnectionsForSchedule(ScheduleData scheduleData) {
        List<ScheduleBridgeConnectionData> connectionsForSchedule = scheduleBridgeConnectionTable.getByScheduleId(scheduleData.getId());
        for (ScheduleBridgeConnectionData connection : connectionsForSchedule) {
            logger.debug("Schedule: %s, connBridge: %s, id: %d", scheduleData.getId(), connection.bridgeSerial, connection.getIdInDatabase());
            List<ScheduleLightData> lightsInConnection = scheduleLightTable.getByConnectionId(connection.getIdInDatabase());
            connection.addLights(lightsInConnection);
        }

        scheduleData.setBridgeConnections(connectionsForSchedule);
    }

    /**
     * Saves the group row, then replaces its light links under the group's unique id.
     */
    private void saveGroupData(GroupData group, boolean saveModifiedSince) {
        //save group
        groupTable.saveGroup(group, saveModifiedSince);

        groupLightConnectionTable.saveLights(group.getUniqueId(), group.getLightIds());
    }

    /**
     * Saves the umbrella row. When children are saved, only GroupData children are written, each
     * tagged with the umbrella's unique id as parent along with its light links.
     */
    private void saveMultiBridgeGroup(MultiBridgeGroup group, boolean saveChildren, boolean saveModifiedSince) {
        //save umb group
        multiBridgeGroupTable.saveMultiBridgeGroup(group, saveModifiedSince);

        if (saveChildren) {
            for (BaseGroup subGroup : group.getGroups()) {
                if (subGroup instanceof GroupData) {
                    GroupData sub = (GroupData) subGroup;

                    groupTable.saveGroupWithParentId(sub, group.getUniqueId());
                    groupLightConnectionTable.saveLights(sub.getUniqueId(), sub.getLightIds());
                }
            }
        }
    }

    /**
     * Uses the group's bridge id as the serial for the bridge-scoped light lookup.
     */
    private void loadLightsForGroup(GroupData group) {
        List<LightData> lights = getLightsInGroup(group.getBridgeId(), group.getUniqueId());
        group.setLights(lights);
    }

    /**
     * Child groups are found by parent id. The umbrella's name is overwritten by each child in
     * turn, so the last child returned sets it. For example, children "Kitchen" then "Hall" leave
     * the name "Hall", and a group with no children keeps its stored name.
     */
    private MultiBridgeGroup loadMultiBridgeGroup(String multibridgeGroupId) {
        MultiBridgeGroup multiBridgeGroup = multiBridgeGroupTable.getGroup(multibridgeGroupId);
        if (multiBridgeGroup != null) {
            for (GroupData group : groupTable.getGroupsByParentId(multiBridgeGroup.getUniqueId())) {
                loadLightsForGroup(group);
                multiBridgeGroup.putGroup(group);
                multiBridgeGroup.setName(group.getName()); //name from groups
            }

        }

        return multiBridgeGroup;
    }

    /**
     * Same child loading and name rule as loadMultiBridgeGroup, applied to every stored umbrella
     * group.
     */
    private List<MultiBridgeGroup> loadMultiBridgeGroups() {
        List<MultiBridgeGroup> multiBridgeGroups = multiBridgeGroupTable.getGroups();
        for (MultiBridgeGroup multiBridgeGroup : multiBridgeGroups) {
            for (GroupData group : groupTable.getGroupsByParentId(multiBridgeGroup.getUniqueId())) {
                loadLightsForGroup(group);
                multiBridgeGroup.putGroup(group);
                multiBridgeGroup.setName(group.getName()); //name from groups
            }

        }

        return multiBridgeGroups;
    }

    /**
     * Fetches the stored states, loads the matching cached lights by unique id and overlays each
     * stored state on its cached light. Stored states whose light is not cached are dropped. For
     * example, 3 stored states with 2 cached lights yield 2 results.
     */
    private List<LightData> loadLightsForSnapshot(String snapshotId) {
        List<LightData> lightStates = new ArrayList<>();

        List<SnapshotLightData> snapshotLights = snapshotLightTable.getLightsForSnapshot(snapshotId);
        String[] allLightsIds = new String[snapshotLights.size()];
        for (int i = 0; i < allLightsIds.length; i++) {
            allLightsIds[i] = snapshotLights.get(i).getUniqueId();
        }

        List<LightData> allCachedLightStates = getLights(allLightsIds);
        for (LightData cachedLightDto : allCachedLightStates) {

            //get light state saved in the snapshot table
            SnapshotLightData lightState = null;
            // Linear case-insensitive match that stops at the first hit. The result follows the
            // order of the cached lights, not the stored states.
            for (int i = 0; i < snapshotLights.size() && lightState == null; i++) {
                if (snapshotLights.get(i).getUniqueId().equalsIgnoreCase(cachedLightDto.getUniqueId())) {
                    lightState = snapshotLights.get(i);
                }
            }

            if (lightState != null) {
                lightState.copyToLight(cachedLightDto);
                lightStates.add(cachedLightDto);
            }
        }

        return lightStates;
    }
}
