/*
 * Lets DiffUtil match BaseGroup rows by unique id, then compare matched rows with equals to decide
 * whether they need rebinding.
 */
package com.fenmetro.huepower.utils.diffcallbacks;

import com.fenmetro.huesdk.data.group.BaseGroup;

import java.util.List;

/**
 * Diffs {@link BaseGroup} lists by getUniqueId().
 */
public class SimpleGroupDiffCallback extends SimpleDiffCallback<BaseGroup> {

    public SimpleGroupDiffCallback(List<BaseGroup> oldList, List<BaseGroup> newList) {
        super(oldList, newList);
    }

    @Override
    protected String idOf(BaseGroup item) {
        return item.getUniqueId();
    }
}
