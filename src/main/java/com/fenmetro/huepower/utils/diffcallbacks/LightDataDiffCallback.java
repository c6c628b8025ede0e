/*
 * Compares two light lists for DiffUtil. Each list has an extra position 0 ahead of the lights, so
 * list index i sits at position i + 1. Identity uses the lights' unique ids, and content uses
 * equals.
 */
package com.fenmetro.huepower.utils.diffcallbacks;

import android.support.v7.util.DiffUtil;

import com.fenmetro.huesdk.data.light.LightData;

import java.util.List;

public class LightDataDiffCallback extends DiffUtil.Callback {

    private final List<LightData> oldList;
    private final List<LightData> newList;

    public LightDataDiffCallback(List<LightData> oldList, List<LightData> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int getOldListSize() {
        // The + 1 counts the position-0 entry, which the list does not hold.
        return oldList.size() + 1;
    }

    @Override
    public int getNewListSize() {
        return newList.size() + 1;
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Position 0 matches only position 0; every other pair compares lights one index lower, so
        // (2, 3) compares old.get(1) with new.get(2).
        if (oldItemPosition == newItemPosition) {
            if (oldItemPosition == 0) {
                return true;
            }

        } else if (oldItemPosition == 0 || newItemPosition == 0) {
            return false;
        }

        LightData oldItem = oldList.get(oldItemPosition - 1);
        LightData newItem = newList.get(newItemPosition - 1);
        return oldItem.getUniqueId().equals(newItem.getUniqueId());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        if (oldItemPosition == newItemPosition) {
            if (oldItemPosition == 0) {
                return true;
            }

        } else if (oldItemPosition == 0 || newItemPosition == 0) {
            return false;
        }

        LightData oldItem = oldList.get(oldItemPosition - 1);
        LightData newItem = newList.get(newItemPosition - 1);

        return oldItem.equals(newItem);
    }
}
