/*
 * Holds a timed light routine. Equality and hashing cover the time patterns, on/off flag, fades
 * and lights, but not id or isEnabled, so routines with different ids compare equal.
 */
package com.fenmetro.huesdk.data.schedule

import com.fenmetro.huesdk.data.light.LightData
import com.fenmetro.huesdk.utils.TimePattern

class Routine(val id: String, val startTimePattern: TimePattern, val endTimePattern: TimePattern?, val turnOn: Boolean, val startFade: Int, val endFade: Int, val lights: List<LightData>) {
    /**
     * Always true; it is not a constructor parameter.
     */
    val isEnabled: Boolean = true

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing javaClass makes instances of different classes, subclasses included, never
        // equal.
        if (javaClass != other?.javaClass) return false

        other as Routine

        if (startTimePattern != other.startTimePattern) return false
        if (endTimePattern != other.endTimePattern) return false
        if (turnOn != other.turnOn) return false
        if (startFade != other.startFade) return false
        if (endFade != other.endFade) return false
        if (lights != other.lights) return false

        return true
    }

    override fun hashCode(): Int {
        var result = startTimePattern.hashCode()
        // A null end pattern hashes to 0, consistent with equals treating two nulls as equal.
        result = 31 * result + (endTimePattern?.hashCode() ?: 0)
        result = 31 * result + turnOn.hashCode()
        result = 31 * result + startFade
        result = 31 * result + endFade
        result = 31 * result + lights.hashCode()
        return result
    }
}
