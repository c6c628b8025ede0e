package com.fenmetro.huepower.utils.diffcallbacks;

import android.support.v7.util.DiffUtil;

import com.fenmetro.huesdk.data.light.LightData;

import java.util.List;

/**
 * {@link android.support.v7.util.DiffUtil.Callback} implementation for {@link LightData}, one row per
 * item and no header row.
 */
public class SimpleLightDiffCallback extends DiffUtil.Callback {

    private final List<LightData> oldList;
    private final List<LightData> newList;

    public SimpleLightDiffCallback(List<LightData> oldList, List<LightData> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return oldList.get(oldItemPosition).getUniqueId().equals(newList.get(newItemPosition).getUniqueId());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return oldList.get(oldItemPosition).equals(newList.get(newItemPosition));
    }
}
