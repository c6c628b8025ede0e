/*
 * Compares old and new routine lists for DiffUtil: rows are the same item when their ids match,
 * and unchanged only when the two Routine objects are equal, so an edited routine yields a change
 * update.
 */
package com.fenmetro.huepower.utils.diffcallbacks

import android.support.v7.util.DiffUtil
import com.fenmetro.huesdk.data.schedule.Routine

class RoutineDiffCallback(private val oldRoutines: List<Routine>, private val newRoutines: List<Routine>) : DiffUtil.Callback() {
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldRoutines[oldItemPosition].id == newRoutines[newItemPosition].id
    }

    override fun getOldListSize(): Int = oldRoutines.size

    override fun getNewListSize(): Int = newRoutines.size

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldRoutines[oldItemPosition] == newRoutines[newItemPosition]
    }
}
