package com.fenmetro.huesdk.cache.stores;

import com.fenmetro.huesdk.data.group.BaseGroup;

import java.util.List;

/**
 * Interface for the group store that can be used to save/read/update group actions.
 */
public interface GroupStore
{
    /**
     * Returns the group with the given unique id.
     *
     * @param groupId The id to look for.
     *
     * @return <code>null</code> if no group is found. The found group data otherwise.
     */
    BaseGroup getGroup(String groupId);

    /**
     * Returns all top level groups of all bridges (no zones). Can be empty.
     *
     * @return All top level groups. Maybe empty, but never <code>null</code>.
     */
    List<? extends BaseGroup> getGroups();

    /**
     * Returns all top level groups (no zones) that are located on the given bridge.
     *
     * @param bridgeId The bridge to search on.
     *
     * @return All groups on the given bridge.
     */
    List<? extends BaseGroup> getGroupsOnBridge(String bridgeId);

    /**
     * Returns all top level groups (no zones) that are located on the given bridges.
     *
     * @param bridgeIds The bridges to search on.
     *
     * @return All groups on the given bridges.
     */
    List<? extends BaseGroup> getGroupsOnBridges(String... bridgeIds);

    /**
     * Saves a group in the store, using the unique id for detection of the already existing one to
     * overwrite.
     *
     * @param value The group data to store.
     * @param saveListPosition <code>true</code> if the list position should be saved as well. Otherwise the
     * current list position will not be changed.
     */
    void saveGroup(BaseGroup value, boolean saveListPosition);

    /**
     * Saves the given group with the given parent id.
     *
     * @param group The group to store.
     * @param parentId The parent id for the group.
     */
    void saveGroupWithParentId(BaseGroup group, String parentId);

    /**
     * Stores the given list of groups.
     *
     * @param values The groups to save.
     * @param saveListPosition <code>true</code> if the list position should be saved as well. Otherwise the
     * current list position will not be changed.
     *
     * @see #saveGroup(BaseGroup, boolean)
     */
    void saveGroups(List<? extends BaseGroup> values, boolean saveListPosition);

    /**
     * Deletes a group from the store, using the unique id as identification parameter.
     *
     * @param groupId The unique id.
     */
    void deleteGroup(String groupId);

    /**
     * Deletes all groups on the given bridge, except the ones that match the given ids.
     *
     * @param bridgeId The bridge to delete groups on.
     * @param uniqueIds The unique ids to exclude from deletion.
     *
     * @return A list of unique ids, deleted from the store.
     */
    List<String> deleteGroupsOnBridgeExcept(String bridgeId, String... uniqueIds);
}
