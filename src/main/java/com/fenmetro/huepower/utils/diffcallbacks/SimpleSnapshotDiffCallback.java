/*
 * Lets DiffUtil match SnapshotData rows by their id, then compare matched rows with equals to
 * decide whether they need rebinding.
 */
package com.fenmetro.huepower.utils.diffcallbacks;

import com.fenmetro.huesdk.data.snapshot.SnapshotData;

import java.util.List;

/**
 * Diffs {@link SnapshotData} lists by getId().
 */
public class SimpleSnapshotDiffCallback extends SimpleDiffCallback<SnapshotData> {

    public SimpleSnapshotDiffCallback(List<SnapshotData> oldList, List<SnapshotData> newList) {
        super(oldList, newList);
    }

    @Override
    protected String idOf(SnapshotData item) {
        return item.getId();
    }
}
