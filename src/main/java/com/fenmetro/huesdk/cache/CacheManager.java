/*
 * Wraps a HueCache with read methods that return RxJava Observables and write methods that record
 * list order. Most reads are deferred with Observable.fromCallable, so the cache is queried only
 * when something subscribes, on whatever scheduler that subscriber uses. getAvailableLightsCount,
 * getActiveBridges and getAllLightsGroup instead run at once on the caller's thread. Many queries
 * are limited to the serial numbers of the bridges the cache reports as active. A synthetic
 * all-lights group built from those lights is added to group results.
 */
package com.fenmetro.huesdk.cache;

import com.fenmetro.huesdk.data.bridge.BridgeData;
import com.fenmetro.huesdk.data.group.AllLightsGroupData;
import com.fenmetro.huesdk.data.group.BaseGroup;
import com.fenmetro.huesdk.data.light.LightData;
import com.fenmetro.huesdk.data.schedule.Routine;
import com.fenmetro.huesdk.data.schedule.ScheduleData;
import com.fenmetro.huesdk.data.snapshot.SnapshotData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;

public class CacheManager {

    final HueCache cache;

    public CacheManager(HueCache cache) {
        this.cache = cache;
    }

    public Observable<List<BridgeData>> getBridges() {
        // fromCallable defers the query until subscription and delivers any exception from the
        // cache as onError.
        return Observable.fromCallable(new Callable<List<BridgeData>>() {
            @Override
            public List<BridgeData> call() throws Exception {
                return cache.getBridges();
            }
        });
    }

    public Observable<BridgeData> getBridgeByid(final String bridgeId) {
        return Observable.fromCallable(new Callable<BridgeData>() {
            @Override
            public BridgeData call() throws Exception {
                return cache.getBridgeById(bridgeId);
            }
        });
    }

    public Observable<List<LightData>> getAvailableLights() {
        return Observable.fromCallable(new Callable<List<LightData>>() {
            @Override
            public List<LightData> call() throws Exception {
                List<LightData> lights = cache.getLightsByBridges(getActiveBridgeSerials());
                // Sorts in place by the natural ordering of LightData, so the list the cache
                // returned is itself reordered.
                Collections.sort(lights);
                return lights;
            }
        });
    }

    public int getAvailableLightsCount() {
        // Runs synchronously on the calling thread and builds the full list only to count it.
        return cache.getLightsByBridges(getActiveBridgeSerials()).size();
    }

    public Observable<LightData> getLightByUniqueId(final String uniqueId) {
        return Observable.fromCallable(new Callable<LightData>() {
            @Override
            public LightData call() throws Exception {
                return cache.getLight(uniqueId);
            }
        });
    }

    public Observable<List<LightData>> getActiveLights() {
        return Observable.fromCallable(new Callable<List<LightData>>() {
            @Override
            public List<LightData> call() throws Exception {
                List<LightData> lights = cache.getLightsByBridges(getActiveBridgeSerials());
                List<LightData> newList = new ArrayList<>();
                for (LightData light : lights) {
                    // Keeps a light only when it is both reachable and turned on.
                    if (light.isReachable() && light.isTurnedOn()) {
                        newList.add(light);
                    }
                }
                return newList;
            }
        });
    }

    public Observable<List<BaseGroup>> getAvailableGroups() {
        return Observable.fromCallable(new Callable<List<BaseGroup>>() {
            @Override
            public List<BaseGroup> call() throws Exception {
                List<BaseGroup> groups = cache.getGroupsOnBridges(getActiveBridgeSerials());
                // The all-lights group is added before sorting, so its place comes from the
                // ordering of BaseGroup. The list from the cache must accept add for this step.
                groups.add(getAllLightsGroup());
                Collections.sort(groups);
                return groups;
            }
        });
    }

    public Observable<BaseGroup> getGroupByUniqueId(final String uniqueId) {
        return Observable.fromCallable(new Callable<BaseGroup>() {
            @Override
            public BaseGroup call() throws Exception {
                // This fixed id selects the synthetic all-lights group, which is rebuilt from the
                // current lights rather than read from the cache. A null uniqueId throws
                // NullPointerException, which reaches subscribers as onError.
                if (uniqueId.equals("all-lights-group-data")) {
                    return getAllLightsGroup();
                }
                return cache.getGroup(uniqueId);
            }
        });
    }

    public void saveGroupList(List<BaseGroup> groups) {
        List<BaseGroup> saveList = new ArrayList<>();
        for (int i = 0; i < groups.size(); i++) {
            BaseGroup group = groups.get(i);
            // The all-lights group is not stored, but its index still counts, so positions can
            // have gaps. For example, [A, All, B] gives A position 0 and B position 2.
            if (!(group instanceof AllLightsGroupData)) {
                group.setListPosition(i);
                saveList.add(group);
            }
        }
        cache.saveGroups(saveList, true);
    }

    public void saveLightList(List<LightData> lights) {
        for (int i = 0; i < lights.size(); i++) {
            // Each position is the index in the given list, so the caller's order becomes the
            // stored order.
            lights.get(i).setListPosition(i);
        }
        cache.updateLights(lights, true);
    }

    public Observable<List<SnapshotData>> getSnapshots() {
        return Observable.fromCallable(new Callable<List<SnapshotData>>() {
            @Override
            public List<SnapshotData> call() throws Exception {
                List<SnapshotData> snapshots = cache.getSnapshots();
                Collections.sort(snapshots);
                return snapshots;
            }
        });
    }

    public Observable<List<SnapshotData>> getAvailableSnapshots() {
        return Observable.fromCallable(new Callable<List<SnapshotData>>() {
            @Override
            public List<SnapshotData> call() throws Exception {
                List<SnapshotData> snapshots = cache.getSnapshotsOnBridges(getActiveBridgeSerials());
                Collections.sort(snapshots);
                return snapshots;
            }
        });
    }

    public Observable<SnapshotData> getSnapshot(final String snapshotId) {
        return Observable.fromCallable(new Callable<SnapshotData>() {
            @Override
            public SnapshotData call() throws Exception {
                return cache.getSnapshot(snapshotId);
            }
        });
    }

    public void saveSnapshotList(List<SnapshotData> snapshots) {
        // Positions are set on the objects, but only the ids go to the cache, in list order. The
        // stored order therefore follows the sequence of the ids.
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < snapshots.size(); i++) {
            ids.add(snapshots.get(i).getId());
            snapshots.get(i).setListPosition(i);
        }
        cache.updateSnapshotOrder(ids);
    }

    public Observable<List<ScheduleData>> getSchedules() {
        return Observable.fromCallable(new Callable<List<ScheduleData>>() {
            @Override
            public List<ScheduleData> call() throws Exception {
                List<ScheduleData> schedules = cache.getSchedulesByBridges(getActiveBridgeSerials());
                Collections.sort(schedules);
                return schedules;
            }
        });
    }

    public Observable<List<Routine>> getRoutines() {
        return Observable.fromCallable(new Callable<List<Routine>>() {
            @Override
            public List<Routine> call() throws Exception {
                // Always emits a new empty list without consulting the cache.
                return new ArrayList<Routine>();
            }
        });
    }

    public List<BridgeData> getActiveBridges() {
        return cache.getActiveBridges();
    }

    public AllLightsGroupData getAllLightsGroup() {
        // Rebuilt on each call from the lights of the active bridges, so it reflects the cache at
        // that moment.
        List<LightData> lights = cache.getLightsByBridges(getActiveBridgeSerials());
        return new AllLightsGroupData(lights);
    }

    private String[] getActiveBridgeSerials() {
        List<BridgeData> bridges = getActiveBridges();
        // The array length equals the number of active bridges. With none active, an empty array
        // is passed to the cache queries.
        String[] serials = new String[bridges.size()];
        for (int i = 0; i < serials.length; i++) {
            serials[i] = bridges.get(i).getSerialNumber();
        }
        return serials;
    }
}
