/*
 * Shows a list of routines in a RecyclerView where at most one row's card is expanded, and
 * openCard holds that row's position. Row events reach actionListener through a forwarding object,
 * and a card toggle comes back as a routine id that toggleCard turns into a position. As a
 * ListUpdateCallback it can take DiffUtil updates. Each callback shifts openCard to follow
 * inserts, moves and removals before notifying the RecyclerView, so the expanded card stays with
 * its routine.
 */
package com.fenmetro.huepower.adapters

import android.support.v7.util.ListUpdateCallback
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.fenmetro.huepower.R
import com.fenmetro.huepower.adapters.viewholders.RoutineViewHolder
import com.fenmetro.huepower.interfaces.RoutineActionListener
import com.fenmetro.huesdk.data.schedule.Routine

class RoutineAdapter(val recyclerView: RecyclerView, private val routines: List<Routine>) : RecyclerView.Adapter<RoutineViewHolder>(), ListUpdateCallback {
    var actionListener: RoutineActionListener? = null
    /**
     * Position of the expanded card, or -1 when none; onBindViewHolder compares each position
     * against it.
     */
    private var openCard: Int = -1
    /**
     * Holders keep this object, so actionListener may be set or replaced later; events are dropped
     * while it is null.
     */
    private val defaultListener = object : RoutineActionListener {
        override fun onStartTimeClicked(routine: Routine) {
            actionListener?.onStartTimeClicked(routine)
        }

        override fun onEndTimeClicked(routine: Routine) {
            actionListener?.onEndTimeClicked(routine)
        }

        override fun onEnabledChanged(routine: Routine, isEnabled: Boolean) {
            actionListener?.onEnabledChanged(routine, isEnabled)
        }

        override fun onRepeatChanged(routine: Routine, isRepeat: Boolean) {
            actionListener?.onRepeatChanged(routine, isRepeat)
        }

        override fun onRepeatDaySelected(routine: Routine, day: Int) {
            actionListener?.onRepeatDaySelected(routine, day)
        }

        override fun onGradualClicked(routine: Routine) {
            actionListener?.onGradualClicked(routine)
        }

        override fun onLightSelectionClicked(routine: Routine) {
            actionListener?.onLightSelectionClicked(routine)
        }

        override fun onDelete(routine: Routine) {
            actionListener?.onDelete(routine)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoutineViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.routine_row, parent, false)
        return RoutineViewHolder(view, defaultListener, { toggleCard(it) })
    }

    override fun getItemCount(): Int = routines.size

    override fun onBindViewHolder(holder: RoutineViewHolder, position: Int) {
        holder.bind(routines[position], openCard == position)
    }

    override fun onChanged(position: Int, count: Int, payload: Any?) {
        notifyItemRangeChanged(position, count, payload)
    }

    override fun onMoved(fromPosition: Int, toPosition: Int) {
        // Example: with openCard 3, moving row 1 to 5 shifts it to 2, and moving row 6 to 2 shifts
        // it to 4.
        if (fromPosition == openCard) {
            openCard = toPosition
        } else if (fromPosition < openCard && toPosition >= openCard) {
            openCard -= 1
        } else if (fromPosition > openCard && openCard >= 0 && toPosition <= openCard) {
            openCard += 1
        }

        notifyItemMoved(fromPosition, toPosition)
    }

    override fun onInserted(position: Int, count: Int) {
        // Positions are never negative, so -1 stays -1; with openCard 2, inserting 2 rows at 1
        // makes it 4.
        if (position <= openCard) {
            openCard += count
        }

        notifyItemRangeInserted(position, count)
    }

    override fun onRemoved(position: Int, count: Int) {
        // Removing the open card clears openCard; with openCard 4, removing 2 rows at 0 makes it
        // 2.
        if (position <= openCard && openCard < position + count) {
            openCard = -1
        } else if (position <= openCard) {
            openCard -= count
        }

        notifyItemRangeRemoved(position, count)
    }

    fun toggleCard(routineId: String) {
        val routinePosition = getRoutinePosition(routineId)
        if (routinePosition >= 0) {
            if (openCard == routinePosition) {
                // Only visible holders can be found; rows off screen take their state from
                // openCard when they are next bound.
                val holder = recyclerView.findViewHolderForAdapterPosition(routinePosition)
                holder?.let {
                    (it as RoutineViewHolder).closeCard(true)
                    openCard = -1
                }
            } else {
                val holder = recyclerView.findViewHolderForAdapterPosition(routinePosition)
                holder?.let {
                    (it as RoutineViewHolder).openCard(true)
                }

                // Opening one card closes the one that was open before, so at most one stays
                // expanded.
                if (openCard >= 0) {
                    val closingHolder = recyclerView.findViewHolderForAdapterPosition(openCard)
                    closingHolder?.let {
                        (it as RoutineViewHolder).closeCard(true)
                    }
                }

                openCard = routinePosition
            }
        }
    }

    private fun getRoutinePosition(routineId: String): Int {
        // Linear scan that returns the first matching index, or -1 if the id is absent.
        routines.forEachIndexed { index, routine ->
            if (routine.id == routineId) {
                return index
            }
        }
        return -1
    }
}
