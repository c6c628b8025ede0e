/*
 * Lets DiffUtil match LightData rows by unique id, then compare matched rows with equals to decide
 * whether they need rebinding.
 */
package com.fenmetro.huepower.utils.diffcallbacks;

import com.fenmetro.huesdk.data.light.LightData;

import java.util.List;

/**
 * Diffs {@link LightData} lists by getUniqueId().
 */
public class SimpleLightDiffCallback extends SimpleDiffCallback<LightData> {

    public SimpleLightDiffCallback(List<LightData> oldList, List<LightData> newList) {
        super(oldList, newList);
    }

    @Override
    protected String idOf(LightData item) {
        return item.getUniqueId();
    }
}
