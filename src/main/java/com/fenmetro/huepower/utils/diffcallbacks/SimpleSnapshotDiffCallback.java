package com.fenmetro.huepower.utils.diffcallbacks;

import android.support.v7.util.DiffUtil;

import com.fenmetro.huesdk.data.snapshot.SnapshotData;

import java.util.List;

/**
 * {@link android.support.v7.util.DiffUtil.Callback} implementation for {@link SnapshotData}, one row per
 * item and no header row.
 */
public class SimpleSnapshotDiffCallback extends DiffUtil.Callback {

    private final List<SnapshotData> oldList;
    private final List<SnapshotData> newList;

    public SimpleSnapshotDiffCallback(List<SnapshotData> oldList, List<SnapshotData> newList) {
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
        return oldList.get(oldItemPosition).getId().equals(newList.get(newItemPosition).getId());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return oldList.get(oldItemPosition).equals(newList.get(newItemPosition));
    }
}
