/*
 * Tells DiffUtil how two schedule lists differ, position for position with no offset. Two items
 * count as the same schedule when their ids are equal, and as unchanged when equals holds.
 */
package com.fenmetro.huepower.utils.diffcallbacks;

import android.support.annotation.NonNull;
import android.support.v7.util.DiffUtil;

import com.fenmetro.huesdk.data.schedule.ScheduleData;

import java.util.List;

/**
 * {@link android.support.v7.util.DiffUtil.Callback} implementation for {@link ScheduleData}
 */
public class WakeUpDiffCallback extends DiffUtil.Callback {

    private final List<ScheduleData> oldSchedules;
    private final List<ScheduleData> newSchedules;

    public WakeUpDiffCallback(@NonNull List<ScheduleData> oldSchedules, @NonNull List<ScheduleData> newSchedules) {
        this.oldSchedules = oldSchedules;
        this.newSchedules = newSchedules;
    }

    @Override
    public int getOldListSize() {
        return oldSchedules.size();
    }

    @Override
    public int getNewListSize() {
        return newSchedules.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // getId() must not return null for old items, since equals is called on its result.
        return oldSchedules.get(oldItemPosition).getId().equals(newSchedules.get(newItemPosition).getId());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // DiffUtil calls this only for pairs that passed areItemsTheSame.
        return oldSchedules.get(oldItemPosition).equals(newSchedules.get(newItemPosition));
    }
}
