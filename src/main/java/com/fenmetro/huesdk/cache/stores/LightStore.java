package com.fenmetro.huesdk.cache.stores;

import com.fenmetro.huesdk.data.light.LightData;

import java.util.List;

/**
 * Interface for all light storage.
 */
public interface LightStore
{
    /**
     * Returns the {@link LightData} with the given id.
     *
     * @param lightId The light to find.
     *
     * @return The found light data or <code>null</code> if not in the store.
     */
    LightData getLight(String lightId);

    /**
     * Returns all lights from all bridges in the store. Maybe empty, but never <code>null</code>.
     *
     * @return A list of all lights in the store, might be empty, but never <code>null</code>.
     */
    List<LightData> getLights();

    /**
     * Returns all lights, corresponding to the given ids of all bridges.
     *
     * @param lightIds The ids to search for.
     *
     * @return All found lights.
     */
    List<LightData> getLights(String... lightIds);

    /**
     * Returns all lights from the given bridge.
     *
     * @param bridgeId The bridge to find lights on.
     *
     * @return The light data for the bridge.
     */
    List<LightData> getLightsByBridge(String bridgeId);

    /**
     * Returns all lights that are included in all the given bridges.
     *
     * @param bridgeIds The bridges to find lights for.
     *
     * @return All lights on the corresponding bridges.
     */
    List<LightData> getLightsByBridges(String... bridgeIds);

    /**
     * Returns all lights that match the given ids and are on the specified bridge.
     *
     * @param bridgeId The id of the bridge to find lights on.
     * @param lightIds The ids of the lights to search.
     *
     * @return All found lights. Might be empty, but never <code>null</code>.
     */
    List<LightData> getLightsOnBridgeById(String bridgeId, int... lightIds);

    /**
     * Overwrites the data inside the store if a light data with the given id is already in the store. Otherwise
     * the light is added as new light.
     *
     * @param newLight The new light action that should be saved.
     * @param saveName <code>true</code> if the name should also be saved in the store.
     */
    void updateLight(LightData newLight, boolean saveName);

    /**
     * Updates all lights in the store with their given values in the list. If a light id is not in the store,
     * the light is added as new light.
     *
     * @param lightList The list of light data to save.
     * @param saveName If the name should also be updated on the saved lights.
     */
    void updateLights(List<LightData> lightList, boolean saveName);

    /**
     * Deletes the light that matches the given unique id.
     *
     * @param lightId The light to delete.
     */
    void deleteLight(String lightId);

    /**
     * Deletes all lights on the given bridge, except the ones that match the given ids.
     *
     * @param bridgeId the bridge id to remove lights on.
     * @param lightIds The ids to exclude from deletion.
     */
    void deleteLightsOnBridgeExcept(String bridgeId, int... lightIds);
}
