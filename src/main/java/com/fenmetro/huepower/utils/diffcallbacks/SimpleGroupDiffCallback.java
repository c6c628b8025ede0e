package com.fenmetro.huepower.utils.diffcallbacks;

import android.support.v7.util.DiffUtil;

import com.fenmetro.huesdk.data.group.BaseGroup;

import java.util.List;

/**
 * {@link android.support.v7.util.DiffUtil.Callback} implementation for {@link BaseGroup}, one row per
 * item and no header row.
 */
public class SimpleGroupDiffCallback extends DiffUtil.Callback {

    private final List<BaseGroup> oldList;
    private final List<BaseGroup> newList;

    public SimpleGroupDiffCallback(List<BaseGroup> oldList, List<BaseGroup> newList) {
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
