package com.fenmetro.huesdk.cache.stores;

import com.fenmetro.huesdk.data.bridge.BridgeData;

import java.util.List;

/**
 * Interface for the bridge store that can be used to save/read/update bridges.
 */
public interface BridgeStore
{
    /**
     * Returns the bridge with the given bridge id.
     *
     * @param bridgeId The id to look for.
     *
     * @return <code>null</code> if the bridge is not in the store. The found bridge data otherwise.
     */
    BridgeData getBridgeById(String bridgeId);

    /**
     * Returns the bridge data with the given serial number.
     *
     * @param serialNumber The serial to look for.
     *
     * @return <code>null</code> if no bridge with this serial is stored. The found bridge data otherwise.
     */
    BridgeData getBridgeBySerial(String serialNumber);

    /**
     * Returns all bridges that are stored. Can be an empty list.
     *
     * @return All bridges stored. Maybe empty, but never <code>null</code>.
     */
    List<BridgeData> getBridges();

    /**
     * Returns all active bridges. Active means they are available and configured by the user.
     *
     * @return A list, containing all active bridges. Might be empty, but never <code>null</code>.
     */
    List<BridgeData> getActiveBridges();

    /**
     * Saves the given bridge in the store. If a bridge with the same bridge id is already stored,
     * the existing data is overwritten.
     *
     * @param value The bridge data to save.
     */
    void saveBridge(BridgeData value);

    /**
     * Saves all given bridges into the store. Note that bridges with the same bridge id as an
     * already stored one are overwriting existing ones.
     *
     * @param values The list of bridges to store.
     */
    void saveBridges(List<BridgeData> values);

    /**
     * Sets the bridges matching the given serial numbers as active.
     *
     * @param values The serial numbers.
     */
    void setActiveBridges(List<String> values);
}
