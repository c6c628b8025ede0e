package com.fenmetro.huesdk.cache.stores;

import com.fenmetro.huesdk.data.snapshot.SnapshotData;

import java.util.List;

/**
 * Interface for the snapshot store that can be used to store/read/update snapshot data.
 */
public interface SnapshotStore
{
    /**
     * Returns the snapshot data with the given id.
     *
     * @param snapshotId The id to search.
     *
     * @return The found data or <code>null</code> if not in store.
     */
    SnapshotData getSnapshot(String snapshotId);

    /**
     * Returns all snapshots that are located on the given bridges.
     *
     * @param bridgeIds The bridge ids to search for.
     *
     * @return The list of found snapshots. Might be empty, but never <code>null</code>.
     */
    List<SnapshotData> getSnapshotsOnBridges(String... bridgeIds);

    /**
     * Returns all snapshots that are stored for the given bridge.
     *
     * @param bridgeId The bridge id to search on.
     *
     * @return The list of found snapshots. Might be empty, but never <code>null</code>.
     */
    List<SnapshotData> getSnapshotsOnBridge(String bridgeId);

    /**
     * Returns all snapshots stored at the moment.
     *
     * @return The list of found snapshots. Might be empty, but never <code>null</code>.
     */
    List<SnapshotData> getSnapshots();

    /**
     * Returns the snapshot id for a scene action. That only works if the scene action was created locally and
     * is private.
     *
     * @param sceneId The scene id to search for.
     * @param bridgeId The bridge to get the id from.
     *
     * @return <code>null</code> if not available. The found id otherwise.
     */
    String getSnapshotIdBySceneId(String sceneId, String bridgeId);

    /**
     * Saves the snapshot data in the store and updates or adds the inner data, if available.
     *
     * @param value The snapshot to save.
     *
     * @see #addSceneToSnapshot(String, String, String, String, boolean)
     */
    void saveSnapshot(SnapshotData value);

    /**
     * Changes the name of the given snapshot in the store.
     *
     * @param snapshotId The snapshot to change.
     * @param newName The new name of the snapshot.
     * @param localOnly <code>true</code> if the snapshot is only available locally, <code>false</code> if
     *                  it is also in the Bridge scene repository.
     */
    void renameSnapshot(String snapshotId, String newName, boolean localOnly);

    /**
     * Saves the scene data for the snapshot given id.
     *
     * @param snapshotId The snapshot to change.
     * @param bridgeId The bridge id of the action.
     * @param sceneId The scene id.
     * @param sceneName The scene name to save.
     * @param saveName <code>true</code> if the name should be saved as well.
     */
    void addSceneToSnapshot(String snapshotId, String bridgeId, String sceneId, String sceneName,
        boolean saveName);

    /**
     * Deletes the given snapshot from the store.
     *
     * @param snapshotId The snapshot to delete.
     */
    void deleteSnapshot(String snapshotId);

    /**
     * Deletes all public scenes on the given bridge that are not included in the given list of ids.
     *
     * @param bridgeId The bridge to search on.
     * @param sceneIds The scene ids to exclude from deletion.
     */
    void deletePublicScenesOnBridgeExcept(String bridgeId, List<String> sceneIds);

    /**
     * Updates the order of the given snapshots. If a list entry is not in the store yet, it will be ignored.
     *
     * @param snapshotIds The snapshots to change the order.
     */
    void updateSnapshotOrder(List<String> snapshotIds);

    /**
     * Changes the privacy of the given snapshot.
     *
     * @param value The snapshot to change.
     * @param isPrivate The new value for being private.
     */
    void updateSnapshotPrivacy(String value, boolean isPrivate);
}
