package com.fenmetro.huepower.adapters.viewholders

import android.animation.FloatEvaluator
import android.animation.IntEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Resources
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.text.format.DateFormat
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Switch
import android.widget.TextView

import com.fenmetro.huepower.R
import com.fenmetro.huepower.interfaces.RoutineActionListener
import com.fenmetro.huepower.utils.Animator
import com.fenmetro.huepower.utils.lazyFind
import com.fenmetro.huesdk.data.schedule.Routine
import com.fenmetro.huesdk.utils.TimePattern

import java.util.Calendar
import java.util.Locale

/**
 * The view holder implementation for a routine.
 * @param listener The listener to propagate the user interactions for further processing.
 * @param openStateListener Invoked with the routine id when the card toolbar is clicked.
 */
class RoutineViewHolder(itemView: View,
                        val listener: RoutineActionListener,
                        private val openStateListener: (String) -> Unit)
    : RecyclerView.ViewHolder(itemView) {

    // Basic views.
    private val startTime: TextView by lazyFind(R.id.routineCardStartTime)
    private val startTimeAmPm: TextView by lazyFind(R.id.routineCardStartTimeAMPM)
    private val endTime: TextView by lazyFind(R.id.routineCardEndTime)
    private val endTimeAmPm: TextView by lazyFind(R.id.routineCardEndTimeAMPM)
    private val cbEnabled: Switch by lazyFind(R.id.routineEnabled)
    private val cbRepeat: CheckBox by lazyFind(R.id.routineRepeat)
    private val gradual: TextView by lazyFind(R.id.routineGradualValue)
    private val selectedLights: TextView by lazyFind(R.id.routineSelectedLightsValue)
    private val shortDays: TextView by lazyFind(R.id.routineShortDays)
    private val delete: View by lazyFind(R.id.routineDelete)
    private val cardClose: View by lazyFind(R.id.routineCardClose)
    // Days views.
    private val day1: TextView by lazyFind(R.id.routineDay1)
    private val day2: TextView by lazyFind(R.id.routineDay2)
    private val day3: TextView by lazyFind(R.id.routineDay3)
    private val day4: TextView by lazyFind(R.id.routineDay4)
    private val day5: TextView by lazyFind(R.id.routineDay5)
    private val day6: TextView by lazyFind(R.id.routineDay6)
    private val day7: TextView by lazyFind(R.id.routineDay7)
    // Text views for updating the turn on / off flavors of the text.
    private val timeDash: TextView by lazyFind(R.id.routineCardStartTimeDash)
    private val startTimeText: TextView by lazyFind(R.id.routineCardStartText)
    private val endTimeText: TextView by lazyFind(R.id.routineCardEndText)
    private val gradualText: TextView by lazyFind(R.id.routineGradualText)
    // Views changed in the open / close of the card.
    private val separator: View by lazyFind(R.id.routineSeparator)
    private val cardView: CardView by lazyFind(R.id.routineCard)
    private val openCard : View by lazyFind(R.id.routineOpenCard)
    private val toolbar: View by lazyFind(R.id.routineToolbar)
    /**
     * Starts true so that a first bind with isOpen false runs closeCard. Bind only acts when the
     * requested state differs from this flag.
     */
    private var isOpen = true

    // Lazily got stuff.
    private val context: Context by lazy { itemView.context }
    private val resources: Resources by lazy { context.resources }
    /**
     * Read once per holder, so a change of the system 12/24 hour setting is only seen by holders
     * created afterward.
     */
    private val is24HFormat: Boolean by lazy { DateFormat.is24HourFormat(context) }
    private val colorAccent: Int by lazy { resources.getColor(R.color.colorAccent) }
    private val colorCardBg: Int by lazy { resources.getColor(R.color.cardview_dark_background) }
    private val animationDuration: Int by lazy {
        // An animationScale of 1 keeps the platform medium animation time unchanged.
        resources.getInteger(android.R.integer.config_mediumAnimTime) * animationScale
    }
    private val defaultCardElevation: Float by lazy {
        resources.getDimension(R.dimen.routine_card_elevation)
    }
    private val defaultSeparatorMargin: Int by lazy {
        Math.round(resources.getDimension(R.dimen.routine_separator_vertical_margin))
    }

    private val animationScale = 1
    private val locale: Locale = Locale.getDefault()
    /**
     * Filled in init with Calendar.DAY_OF_WEEK values in display order. With Monday as the first
     * day of the week this is [2, 3, 4, 5, 6, 7, 1] for day1..day7.
     */
    private val dayCodes: Array<Int> = arrayOf(0, 0, 0, 0, 0, 0, 0)

    init {
        // Calendar used by the week day views to determine the day name with the default locale.
        val cal = Calendar.getInstance()
        // Starting from the locale's first day of the week makes day1 that day, so the view order
        // follows the locale. Each label is the first character of the long day name.
        cal.set(Calendar.DAY_OF_WEEK, cal.firstDayOfWeek)
        // Apply to each view the required name and day code.
        for ((i, v) in listOf(day1, day2, day3, day4, day5, day6, day7).withIndex()) {
            // Gets the first letter from the day of the week.
            v.text = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG,
                    Locale.getDefault()).substring(0, 1)
            // Assigns the day corresponding to the view.
            dayCodes[i] = cal.get(Calendar.DAY_OF_WEEK)
            // Adds one more day to the calendar (the initial one is already used so we want to
            // get the next one).
            cal.add(Calendar.DAY_OF_WEEK, 1)
        }
    }

    /**
     * Binds the routine in the item to this view holder.
     * @param routine The routine to work on.
     * @param isOpen Indicator if the card containing this view is open.
     */
    fun bind(routine: Routine, isOpen: Boolean) {
        // The pattern of the day.
        val pattern = routine.startTimePattern.dayPattern
        // Gradual for transition.
        val gradualInMinutes = routine.startFade / 600
        // Set the time for start.
        val startDate = routine.startTimePattern.startTime
        // Integer division by 600, so a startFade of 1800 gives 3 minutes and anything below 600
        // gives 0, which leaves the start time unshifted.
        if (gradualInMinutes >= 1) {
            // The shown start time moves later by the fade length. For example, a 7:00 start with
            // a 3-minute fade displays as 7:03.
            startDate.add(Calendar.MINUTE, gradualInMinutes)
        }
        setStartTime(startDate)
        // Set enabled state.
        cbEnabled.isChecked = routine.isEnabled
        // Set repeat state.
        setRepeat(pattern)
        // Set the short days display.
        setShortDays(pattern)
        // Set the end number of minutes for transition.
        val endTimePattern = routine.endTimePattern
        if (endTimePattern != null) {
            val gradualEndInMinutes = routine.endFade / 600
            val endDate = endTimePattern.startTime
            if (gradualEndInMinutes >= 1) {
                endDate.add(Calendar.MINUTE, gradualEndInMinutes);
            }
            setEndTime(endDate)
        } else {
            hideEndTime()
        }
        // Set selected lights display.
        selectedLights.text = resources.getQuantityString(
                R.plurals.routine_card_selected_lights_value,
                routine.lights.size, routine.lights.size)
        // Set gradual view information
        if (gradualInMinutes < 2) {
            // Fades under two minutes show the off text instead of a minute count.
            gradual.setText(R.string.wake_up_transition_off)
        } else {
            gradual.text = resources.getString(R.string.routine_card_gradual_value, gradualInMinutes)
        }
        // If the routine turns the lights on.
        if (routine.turnOn) {
            // A routine that turns lights off swaps the start and end labels, so the end time
            // reads as turning them back on.
            startTimeText.setText(R.string.routine_card_turn_on_at)
            endTimeText.setText(R.string.routine_card_turn_off_at)
            gradualText.setText(R.string.routine_card_gradual_increase)
        } else {
            startTimeText.setText(R.string.routine_card_turn_off_at)
            endTimeText.setText(R.string.routine_card_turn_on_at)
            gradualText.setText(R.string.routine_card_gradual_decrease)
        }

        // Register listeners.
        startTime.setOnClickListener { listener.onStartTimeClicked(routine) }
        // All listeners are set again on every bind because the holder is reused. Each lambda
        // captures the routine of the current bind.
        endTime.setOnClickListener { listener.onEndTimeClicked(routine) }
        cbEnabled.setOnClickListener { listener.onEnabledChanged(routine, cbEnabled.isChecked) }
        cbRepeat.setOnClickListener { listener.onRepeatChanged(routine, cbRepeat.isChecked) }
        gradualText.setOnClickListener { listener.onGradualClicked(routine) }
        gradual.setOnClickListener { listener.onGradualClicked(routine) }
        itemView.findViewById<View>(R.id.routineSelectedLights)
                .setOnClickListener { listener.onLightSelectionClicked(routine) }
        selectedLights.setOnClickListener { listener.onLightSelectionClicked(routine) }
        // To avoid problems with animating the button not getting all the clicks notify only if
        // the card is not partially open.
        delete.setOnClickListener { if (this.isOpen) listener.onDelete(routine) }
        // The open or close action is only fired on the top menu.
        toolbar.setOnClickListener { openStateListener(routine.id) }
        // Repeat day selection.
        for ((i, v) in listOf(day1, day2, day3, day4, day5, day6, day7).withIndex()) {
            // Converts the Calendar day code of this position into the day value passed to
            // onRepeatDaySelected.
            val day = TimePattern.DayPattern.mapCalendarDay(dayCodes[i])
            v.setOnClickListener { listener.onRepeatDaySelected(routine, day) }
        }

        // Set the state of the card.
        if (isOpen && !this.isOpen) {
            // Bind never animates, so a recycled holder snaps straight to the requested state.
            openCard(false)
        } else if (!isOpen && this.isOpen) {
            closeCard(false)
        }
    }

    /**
     * Sets the start time of the routine card.
     * @param cal The calendar with the value to set.
     */
    private fun setStartTime(cal: Calendar) {
        val minute = cal.get(Calendar.MINUTE)
        val hour: Int
        if (is24HFormat) {
            hour = cal.get(Calendar.HOUR_OF_DAY)
            startTimeAmPm.visibility = View.GONE
        } else {
            val tempHour = cal.get(Calendar.HOUR)
            // Calendar.HOUR reports 12 o'clock as 0, so it is shown as 12. For example, 12:05 PM
            // reads "12:05" with the PM label.
            hour = if (tempHour != 0) tempHour else 12
            val stringId = if (cal.get(Calendar.AM_PM) == Calendar.AM)
                R.string.wake_up_am else R.string.wake_up_pm
            startTimeAmPm.visibility = View.VISIBLE
            startTimeAmPm.setText(stringId)
        }

        // Minutes are zero padded and the hour is not. For example, 7 and 5 give "7:05".
        startTime.text = String.format(locale, "%d:%02d", hour, minute)
    }

    /**
     * Sets the end time of the routine card.
     * @param cal The calendar with the value to set.
     */
    private fun setEndTime(cal: Calendar) {
        val minute = cal.get(Calendar.MINUTE)
        val hour: Int
        if (is24HFormat) {
            hour = cal.get(Calendar.HOUR_OF_DAY)
            endTimeAmPm.visibility = View.GONE
        } else {
            val tempHour = cal.get(Calendar.HOUR)
            hour = if (tempHour != 0) tempHour else 12
            val stringId = if (cal.get(Calendar.AM_PM) == Calendar.AM)
                R.string.wake_up_am else R.string.wake_up_pm
            endTimeAmPm.visibility = View.VISIBLE
            endTimeAmPm.setText(stringId)
        }
        // Show the end time views again in case they were hidden.
        endTime.visibility = View.VISIBLE
        endTimeText.visibility = View.VISIBLE
        timeDash.visibility = View.VISIBLE

        endTime.text = String.format(locale, "%d:%02d", hour, minute)
    }

    /**
     * Hides the end time and its corresponding text views.
     */
    private fun hideEndTime() {
        // INVISIBLE instead of GONE keeps the space of the end time, so the other views don't
        // shift. setEndTime makes them visible again.
        endTime.visibility = View.INVISIBLE
        endTimeAmPm.visibility = View.INVISIBLE
        endTimeText.visibility = View.INVISIBLE
        timeDash.visibility = View.INVISIBLE
    }

    /**
     * Sets if repeat is set, then paints the week day views.
     * @param pattern The day pattern used to determine the state of the views.
     */
    private fun setRepeat(pattern: TimePattern.DayPattern) {
        // The repeat box is checked when at least one day is set.
        cbRepeat.isChecked = pattern.anySet()
        for ((i, v) in listOf(day1, day2, day3, day4, day5, day6, day7).withIndex()) {
            if (pattern.isCalendarDaySet(dayCodes[i])) {
                // A set day is drawn inverted, with the card background color on an accent circle.
                v.setTextColor(colorCardBg)
                v.setBackgroundResource(R.drawable.accent_selection_circle)
            } else {
                v.setTextColor(colorAccent);
                // Resource id 0 removes the selection circle.
                v.setBackgroundResource(0);
            }
        }
    }

    /**
     * Sets the value to to the short days textview.
     * @param pattern The day pattern used to determine the value to set to the view.
     */
    private fun setShortDays(pattern: TimePattern.DayPattern) {
        // Select the approbiate text form
        if (pattern.isAllSet) {
            shortDays.setText(R.string.wake_up_every_day)
        } else if (pattern.isOnlyWeekdaysSet) {
            shortDays.setText(R.string.wake_up_weekdays)
        } else if (pattern.isOnlyWeekendsSet) {
            shortDays.setText(R.string.wake_up_weekends)
        } else {
            // Days are collected in dayCodes order, so the joined short names follow the same
            // locale week order as the day views, such as "Mon, Wed, Fri".
            val cal = Calendar.getInstance()
            // Filter the days that are set.
            val days = ArrayList<Int>()
            for (dayId in dayCodes) {
                if (pattern.isCalendarDaySet(dayId)) {
                    days.add(dayId)
                }
            }
            // Join them together using the appropriate names
            val shortDaysText = days.joinToString(separator = ", ", transform = {
                cal.set(Calendar.DAY_OF_WEEK, it)
                cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale)
            })
            shortDays.text = shortDaysText
        }
    }

    /**
     * Opens this card.
     * @param animate Indicator if we should animate to the new state.
     */
    fun openCard(animate: Boolean) {
        isOpen = true
        if (animate) {
            createCardAnimator(false).start()
        } else {
            cardView.setCardBackgroundColor(getTargetColor(false))
            cardView.cardElevation = getTargetElevation(false)
            // Undo any explicit height left by a previous close animation.
            openCard.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            openCard.visibility = View.VISIBLE
            // Set the alphas for the open state.
            shortDays.alpha = 0f
            delete.alpha = 1.0f
            separator.alpha = 1.0f
            // 180 degrees flips the close icon for the open state, and closeCard returns it to 0.
            cardClose.rotation = 180.0f // turn the close to show the others part of the card.
            // Apply the separator margins.
            val layoutParams = separator.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.topMargin = defaultSeparatorMargin
            layoutParams.bottomMargin = defaultSeparatorMargin
            separator.layoutParams = layoutParams
        }
    }

    /**
     * Closes this card.
     * @param animate Indicator if we should animate to the new state.
     */
    fun closeCard(animate: Boolean) {
        isOpen = false
        if (animate) {
            createCardAnimator(true).start()
        } else {
            cardView.setCardBackgroundColor(getTargetColor(true))
            cardView.cardElevation = getTargetElevation(true)
            openCard.visibility = View.GONE
            // Set the alphas for the closed state.
            shortDays.alpha = 1f
            delete.alpha = 0.0f
            separator.alpha = 0.0f
            cardClose.rotation = 0.0f // turn the close back to its initial position.
            // Apply the separator margins.
            val layoutParams = separator.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.topMargin = 0
            layoutParams.bottomMargin = 0
            separator.layoutParams = layoutParams
        }
    }

    /**
     * Creates the animator for the wake up card.
     * @param hide Indicator if we should hide the views in the card.
     * @return The animator ready to start.
     */
    private fun createCardAnimator(hide: Boolean): ValueAnimator {
        // Evaluators.
        val intEvaluator = IntEvaluator()
        val argbEvaluator = Animator.ArgbEvaluator.getInstance()
        val floatEvaluator = FloatEvaluator()
        // Initial and target position values.
        val initElevation = cardView.cardElevation
        val targetElevation = getTargetElevation(hide)
        // Elevation and color start from what the card shows now, while height always runs between
        // 0 and the measured height.
        val initColor = cardView.cardBackgroundColor.defaultColor
        val targetColor = getTargetColor(hide)
        // Gather values from hide / show status.
        val initHeight: Int
        val targetHeight: Int
        val initSeparatorMargin: Int
        val targetSeparatorMargin: Int
        val initAlpha: Float
        val targetAlpha: Float
        val initRotation: Float
        val targetRotation: Float
        if (hide) {
            initHeight = getCardHeight()
            targetHeight = 0
            initSeparatorMargin = defaultSeparatorMargin
            targetSeparatorMargin = 0
            // This alpha drives shortDays, and delete and separator use its complement. So hiding
            // fades shortDays in while the delete button and separator fade out.
            initAlpha = 0f
            targetAlpha = 1f
            initRotation = 180f
            targetRotation = 0f
        } else {
            initHeight = 0
            // Measured with UNSPECIFIED specs when the animator is created, which gives the
            // content's unconstrained height.
            targetHeight = getCardHeight()
            initSeparatorMargin = 0
            targetSeparatorMargin = defaultSeparatorMargin
            initAlpha = 1f
            targetAlpha = 0f
            initRotation = 0f
            targetRotation = 180f
        }

        // One 0 to 1 fraction drives every animated property, so all of them start and finish
        // together.
        val animation = ValueAnimator.ofFloat(0f, 1f)
        animation.duration = animationDuration.toLong()
        animation.addUpdateListener { valueAnimator ->
            val floatValue = valueAnimator.animatedValue as Float
            // Resize the open card view towards its target height.
            val layoutParams = openCard.layoutParams
            // The height is an explicit pixel value, so after opening the card keeps the measured
            // height rather than wrapping its content.
            layoutParams.height = intEvaluator.evaluate(floatValue, initHeight, targetHeight)
            openCard.requestLayout()


            // Make visible if not already.
            if (!hide && openCard.visibility == View.GONE) {
                // When opening, the view becomes visible on the first frame, while its height is
                // still near 0.
                openCard.visibility = View.VISIBLE
            }

            // If animation finished and we are hiding the views make gone.
            if (floatValue == 1f && hide) {
                openCard.visibility = View.GONE
            }
            // Animates the card visual properties.
            cardView.cardElevation = floatEvaluator.evaluate(
                    floatValue, initElevation, targetElevation)
            cardView.setCardBackgroundColor(argbEvaluator.evaluate(
                    floatValue, initColor, targetColor))
            // Fade out and fade in texts and buttons to avoid having them jump in view.
            val alpha = floatEvaluator.evaluate(floatValue, initAlpha, targetAlpha)
            val margin = intEvaluator.evaluate(floatValue, initSeparatorMargin, targetSeparatorMargin)
            shortDays.alpha = alpha
            delete.alpha = 1.0f - alpha
            separator.alpha = 1.0f - alpha
            // Apply the separator margins.
            val separatorLayoutParams = separator.layoutParams as ConstraintLayout.LayoutParams
            separatorLayoutParams.topMargin = margin
            separatorLayoutParams.bottomMargin = margin
            separator.layoutParams = separatorLayoutParams
            // Flip card close.
            cardClose.rotation = floatEvaluator.evaluate(floatValue, initRotation, targetRotation)
        }
        return animation
    }

    /**
     * Gets the card target elevation for animation.
     * @param hide Indicator if we are hiding the elements.
     * @return The target elevation.
     */
    private fun getTargetElevation(hide: Boolean): Float {
        return if (hide) {
            0.0f
        } else {
            defaultCardElevation
        }
    }

    /**
     * Gets the card target color for animation.
     * @param hide Indicator if we are hiding the elements.
     * @return The target color.
     */
    private fun getTargetColor(hide: Boolean): Int {
        return if (hide) {
            // The closed card takes the fragment background color and zero elevation.
            resources.getColor(R.color.colorFragmentBackground)
        } else {
            resources.getColor(R.color.cardview_dark_background)
        }
    }

    /**
     * Gets the card height for animations.
     * @return The target height.
     */
    private fun getCardHeight(): Int {
        // Measure the target height.
        openCard.measure(View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED)
        return openCard.measuredHeight
    }
}
