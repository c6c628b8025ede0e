package com.fenmetro.huesdk.cache.stores;

import com.fenmetro.huesdk.data.bridge.BridgeData;
import com.fenmetro.huesdk.data.light.LightData;

import java.util.List;

/**
 * Lookups that span more than one store. Lights of a group are matched by both the group id and
 * the bridge id, so the same group id on another bridge is not mixed in.
 */
public interface HelperStore
{
    /**
     * Returns all lights that are inside the group with the given unique id. The bridge id is used to
     * identify the lights inside the group.
     *
     * @param group The unique id of the group.
     * @param bridgeId The bridge id of the group.
     *
     * @return The list of found lights. Might be empty, but never <code>null</code>.
     */
    List<LightData> getLightsInGroup(String group, String bridgeId);

    /**
     * Finds the bridge data for the given light.
     *
     * @param light The light to find the bridge data for.
     *
     * @return The bridge data the light is belonging to. <code>null</code> if not available.
     */
    BridgeData getBridgeForLight(String light);
}
