package com.fenmetro.huepower.utils.diffcallbacks;

import android.support.v7.util.DiffUtil;

import java.util.List;

/**
 * {@link android.support.v7.util.DiffUtil.Callback} over two lists, one row per item and no header
 * row: the same item by id, the same contents by equals.
 */
public abstract class SimpleDiffCallback<T> extends DiffUtil.Callback {

    private final List<T> oldList;
    private final List<T> newList;

    SimpleDiffCallback(List<T> oldList, List<T> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    protected abstract String idOf(T item);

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
        return idOf(oldList.get(oldItemPosition)).equals(idOf(newList.get(newItemPosition)));
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return oldList.get(oldItemPosition).equals(newList.get(newItemPosition));
    }
}
