/*
 * Callbacks a routine row raises for user edits and deletion, each carrying the routine;
 * RoutineAdapter forwards them to its actionListener.
 */
package com.fenmetro.huepower.interfaces

import com.fenmetro.huesdk.data.schedule.Routine

interface RoutineActionListener {
    fun onStartTimeClicked(routine: Routine)
    fun onEndTimeClicked(routine: Routine)
    fun onEnabledChanged(routine: Routine, isEnabled: Boolean)
    fun onRepeatChanged(routine: Routine, isRepeat: Boolean)
    fun onRepeatDaySelected(routine: Routine, day: Int)
    fun onGradualClicked(routine: Routine)
    fun onLightSelectionClicked(routine: Routine)
    fun onDelete(routine: Routine)
}
