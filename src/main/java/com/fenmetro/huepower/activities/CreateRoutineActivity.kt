/*
 * Builds a daily light routine through a ViewFlipper of panels: the floating action button moves
 * forward and back moves in reverse. The first panel picks on or off, a start time, repeat days
 * and fade minutes. The second lists lights from the SDK cache for selection. The third optionally
 * sets a reverse action with its own time and fade. Click listeners change the activity fields
 * (turnOn, gradualMinutes, selectedTime, dayPattern, endReverse, endGradualMinutes,
 * selectedEndTime), and the update* methods redraw the views from them. The light list arrives
 * through a cache listener that is registered in onCreate and removed in onDestroy.
 */
package com.fenmetro.huepower.activities

import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.Spannable
import android.text.SpannableString
import android.text.format.DateFormat
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import android.widget.ViewFlipper
import com.fenmetro.huepower.R
import com.fenmetro.huepower.adapters.LightSelectorAdapter
import com.fenmetro.huepower.fragments.UnreachableLightDialogFragment
import com.fenmetro.huepower.interfaces.LightSelectorActionListener
import com.fenmetro.huepower.utils.lazyFind
import com.fenmetro.huesdk.cache.CacheUpdateListener
import com.fenmetro.huesdk.data.light.LightData
import com.fenmetro.huesdk.utils.TimePattern
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers
import java.util.Calendar
import java.util.Locale

class CreateRoutineActivity : BaseActivity() {

    /**
     * Read once, on first use. It decides whether hours show as 0 to 23 or 1 to 12, and whether
     * the AM/PM views are hidden.
     */
    val is24HourFormat by lazy { DateFormat.is24HourFormat(this) }
    /**
     * Lazy, so the colour is resolved on first use rather than while the activity is being
     * constructed.
     */
    private val colorAccent by lazy { resources.getColor(R.color.colorAccent) }
    private val colorBg by lazy { resources.getColor(R.color.colorFragmentBackground) }
    private val colorInactive by lazy { resources.getColor(R.color.inactive_tint) }

    /**
     * Holds the Calendar.DAY_OF_WEEK value shown by each day view, starting from the locale's
     * first day of the week. onCreate fills it. With a Monday-first locale it becomes
     * 2,3,4,5,6,7,1.
     */
    val dayCodes = arrayOf(0, 0, 0, 0, 0, 0, 0)
    /**
     * Only HOUR_OF_DAY and MINUTE are ever set. The date fields stay at the moment of creation,
     * and the instance is changed in place.
     */
    val selectedTime = Calendar.getInstance()
    val selectedEndTime = Calendar.getInstance()

    /**
     * Day views toggle their day in this set, and updateRepeatDays reads it back per day. onCreate
     * calls addWeekdays on it before the first render.
     */
    val dayPattern = TimePattern.DayPattern()

    private val fab by lazyFind<FloatingActionButton>(R.id.floating_action_button)

    /**
     * displayedChild is the current panel index. The fab and onBackPressed both compare it with
     * childCount - 1 to detect the last panel.
     */
    private val viewFlipper by lazyFind<ViewFlipper>(R.id.routineViewFlipper)

    // Panel 1
    private val txtOn by lazyFind<TextView>(R.id.routineOn)
    private val txtOff by lazyFind<TextView>(R.id.routineOff)
    private val txtWhen by lazyFind<TextView>(R.id.routineWhen)
    /**
     * The hour and minute views show selectedTime as formatted by updateTimeText. The AM/PM views
     * are coloured only in 12-hour mode.
     */
    private val txtHour1 by lazyFind<TextView>(R.id.routineHour1)
    private val txtColon by lazyFind<TextView>(R.id.routineColon)
    private val txtMin1 by lazyFind<TextView>(R.id.routineMin1)
    private val txtAm by lazyFind<TextView>(R.id.routineAm)
    private val txtPm by lazyFind<TextView>(R.id.routinePm)

    /**
     * The views are ordered from the locale's first weekday, so the view at index i always matches
     * dayCodes[i].
     */
    private val routineDay1 by lazyFind<TextView>(R.id.routineDay1)
    private val routineDay2 by lazyFind<TextView>(R.id.routineDay2)
    private val routineDay3 by lazyFind<TextView>(R.id.routineDay3)
    private val routineDay4 by lazyFind<TextView>(R.id.routineDay4)
    private val routineDay5 by lazyFind<TextView>(R.id.routineDay5)
    private val routineDay6 by lazyFind<TextView>(R.id.routineDay6)
    private val routineDay7 by lazyFind<TextView>(R.id.routineDay7)

    private val cbRepeat by lazyFind<CheckBox>(R.id.routineRepeat)
    private val repeatContainer by lazyFind<View>(R.id.routineRepeatContainer)

    private val txtGradualHow by lazyFind<TextView>(R.id.routineHow)
    private val txtGradual by lazyFind<TextView>(R.id.routineGradual)
    private val gradual by lazyFind<TextView>(R.id.routineGradualBtn)

    // Panel 2

    private val allLightSelector by lazyFind<CheckBox>(R.id.routineWhatAllCheckbox)
    private val lightSelectorRecycler by lazyFind<RecyclerView>(R.id.lightSelectorRecycler)
    /**
     * Assigned only in updateLightAdapter, after the first cache callback. Any code touching it
     * before then would throw, which is why the all-lights click checks the recycler's adapter
     * first.
     */
    private lateinit var lightSelectorAdapter: LightSelectorAdapter

    private val lightSelectorActionListener = object : LightSelectorActionListener {
        override fun onToggleLight(light: LightData?) {
        }

        // A true flag moves the light from the selected list to the unselected list and drops its
        // id; false does the reverse. The whole list is redrawn because two collections change at
        // once.
        override fun onLightChecked(isChecked: Boolean, lightData: LightData, fromPosition: Int) {
            if (isChecked) {
                lightSelectorAdapter.removeSelectedLight(lightData)
                lightSelectorAdapter.addUnselectedLight(lightData)
                lightSelectorAdapter.removeSelectedLightsUniqueId(lightData.uniqueId)
                lightSelectorAdapter.notifyDataSetChanged()
            } else {
                lightSelectorAdapter.removeUnselectedLight(lightData)
                lightSelectorAdapter.addSelectedLight(lightData)
                lightSelectorAdapter.addSelectedLightsUniqueId(lightData.uniqueId)
                lightSelectorAdapter.notifyDataSetChanged()
            }
        }

        override fun onShowUnreachableLightDialog(light: LightData?) {
            // The same dialog is shown whichever light was tapped, under the tag "urf".
            val dialog = UnreachableLightDialogFragment()
            dialog.show(supportFragmentManager, "urf")
        }

        override fun onLightBrightnessChange(lightUniqueId: String?, brightness: Float, turnOnIfRequired: Boolean, turnOff: Boolean) {
            // ignore
        }

        override fun onLightDetail(lightData: LightData?, view: View?) {
        }

    }

    // Panel 3
    private val endTitle by lazyFind<TextView>(R.id.routineEndOnOffTitle)
    private val endYesBtn by lazyFind<TextView>(R.id.routineEndYes)
    private val endNoBtn by lazyFind<TextView>(R.id.routineEndNo)
    private val endWhenTitle by lazyFind<TextView>(R.id.routineEndWhen)
    private val endWhenHour by lazyFind<TextView>(R.id.routineEndHour1)
    private val endWhenColon by lazyFind<TextView>(R.id.routineEndColon)
    private val endWhenMinute by lazyFind<TextView>(R.id.routineEndMin1)
    private val endWhenAm by lazyFind<TextView>(R.id.routineEndAm)
    private val endWhenPm by lazyFind<TextView>(R.id.routineEndPm)
    private val endHowTitle by lazyFind<TextView>(R.id.routineEndHow)
    private val endHowGradual by lazyFind<TextView>(R.id.routineEndGradual)
    private val endHowGradualBtn by lazyFind<TextView>(R.id.routineEndGradualBtn)

    /**
     * Stays null until On or Off is tapped. While it is null, the time pickers and fade dialogs do
     * not open. The first choice calls enableControls.
     */
    var turnOn: Boolean? = null
    /**
     * Must equal one of the routine_gradual_values entries, because updateGradualText finds its
     * label by that value.
     */
    var gradualMinutes = 0
    /**
     * Null until Yes or No is tapped on the last panel. While it is null, the fab is hidden on
     * reaching that panel.
     */
    var endReverse: Boolean? = null
    var endGradualMinutes = 0

    /**
     * Set from each cache callback. The all-lights toggle reads it only once an adapter exists,
     * which guarantees it has been set.
     */
    lateinit var activeLights: List<LightData>
    /**
     * Computed only from the first light list, then reused for every later adapter rather than
     * rebuilt.
     */
    private var activeLightIds: MutableList<String?>? = null
    /**
     * Kept in a field so onDestroy can unregister the same instance it registered.
     */
    private var cacheUpdateListener: CacheUpdateListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // The fourth entry of status_bar_colors is used for both the status bar and the navigation
        // bar. Those window colours exist only from Lollipop on, hence the version check.
        val statusBarColor = resources.getIntArray(R.array.status_bar_colors)[3]
        supportActionBar?.let {
            if (toolbar != null) {
                it.setDisplayHomeAsUpEnabled(true);
                it.setDisplayShowHomeEnabled(true)
                it.setTitle(R.string.set_daily_routine)
                toolbar.setNavigationOnClickListener { finish() }
                toolbar.setBackgroundColor(resources.getColor(R.color.schedule_card_bg))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.statusBarColor = statusBarColor
                    window.navigationBarColor = statusBarColor
                }
            }
        }

        // Advances only while not on the last panel. On arriving at the last panel the icon
        // becomes a check mark, and the fab stays hidden until endReverse is chosen. For example,
        // with three panels, taps go from 0 to 1 to 2, and 2 triggers the change.
        fab.setOnClickListener {
            if (viewFlipper.displayedChild < viewFlipper.childCount - 1) {
                viewFlipper.setInAnimation(this, R.anim.in_from_right)
                viewFlipper.setOutAnimation(this, R.anim.out_to_left)
                viewFlipper.showNext()
                if (viewFlipper.displayedChild == viewFlipper.childCount - 1) {
                    fab.visibility = if (endReverse == null) View.INVISIBLE else View.VISIBLE
                    fab.setImageResource(R.drawable.ic_check)
                }
            }
        }

        if (is24HourFormat) {
            findViewById<View>(R.id.routineAmPm).visibility = View.GONE
        }

        // The first choice of either state unlocks the panel. The end title then names the
        // opposite state, here OFF, because the end action undoes the start action.
        txtOn.setOnClickListener {
            if (turnOn == null) {
                enableControls()
            }
            turnOn = true
            txtOn.setTextColor(colorAccent)
            txtOff.setTextColor(Color.WHITE)

            // The two descriptions are swapped relative to the Off branch: the start fade turns
            // lights on and the end fade turns them off.
            txtGradual.setText(R.string.routine_gradual_description_on)
            endHowGradual.setText(R.string.routine_gradual_description_off)

            endTitle.text = String.format(resources.getString(R.string.routine_end_on_off_title), resources.getString(R.string.routine_off).toUpperCase())
                    .highlightFirstWord()
        }

        txtOff.setOnClickListener {
            if (turnOn == null) {
                enableControls()
            }
            turnOn = false
            txtOn.setTextColor(Color.WHITE)
            txtOff.setTextColor(colorAccent)

            txtGradual.setText(R.string.routine_gradual_description_off)
            endHowGradual.setText(R.string.routine_gradual_description_on)

            endTitle.text = String.format(resources.getString(R.string.routine_end_on_off_title), resources.getString(R.string.routine_on).toUpperCase())
                    .highlightFirstWord()
        }

        // The repeat day row is shown only while the box is checked, and the label is accented to
        // match.
        cbRepeat.setOnCheckedChangeListener { _, isChecked ->
            repeatContainer.visibility = if (isChecked) {
                cbRepeat.setTextColor(colorAccent)
                View.VISIBLE
            } else {
                cbRepeat.setTextColor(Color.WHITE)
                View.GONE
            }
        }

        // Moves to the first day of the current week. The loop then labels each view with the
        // first letter of the locale's long day name, records its DAY_OF_WEEK, and steps forward
        // one day. In a Sunday-first English locale the labels read S M T W T F S and dayCodes is
        // 1 to 7.
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.DAY_OF_WEEK, calendar.firstDayOfWeek)
        listOf(routineDay1,
               routineDay2,
               routineDay3,
               routineDay4,
               routineDay5,
               routineDay6,
               routineDay7).forEachIndexed { index, textView ->
            textView.text = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()).substring(0, 1)
            textView.setOnClickListener {
                // Reads dayCodes at click time, after the loop has filled it. The value is
                // converted to the TimePattern day, toggled, and the circles are repainted.
                val day = TimePattern.DayPattern.mapCalendarDay(dayCodes[index])
                dayPattern.invertDay(day)
                updateRepeatDays()
            }
            dayCodes[index] = calendar.get(Calendar.DAY_OF_WEEK)
            calendar.add(Calendar.DAY_OF_WEEK, 1)
        }

        // Default start time of 8:30. In 12-hour mode this shows as "8" and "30".
        selectedTime.set(Calendar.HOUR_OF_DAY, 8)
        selectedTime.set(Calendar.MINUTE, 30)
        updateTimeText()

        // Opens only after On or Off has been chosen, preset to the current selection. The chosen
        // time replaces the hour and minute and is redrawn.
        findViewById<View>(R.id.routineWhenContainer).setOnClickListener {
            if (turnOn != null) {
                TimePickerDialog(this, TimePickerDialog.OnTimeSetListener { _, hour, minute ->
                    selectedTime.set(Calendar.HOUR_OF_DAY, hour)
                    selectedTime.set(Calendar.MINUTE, minute)
                    updateTimeText()
                }, selectedTime.get(Calendar.HOUR_OF_DAY), selectedTime.get(Calendar.MINUTE), is24HourFormat).show()
            }
        }

        // Seeds the pattern before the first repaint, so the circles start out reflecting it.
        dayPattern.addWeekdays()
        updateRepeatDays()

        gradual.setOnClickListener {
            val onOff = turnOn
            if (onOff != null) {
                val titles = resources.getStringArray(R.array.routine_gradual_texts)
                val minuteValues = resources.getStringArray(R.array.routine_gradual_values).map { it.toInt() }
                val titleRes = if (onOff) R.string.routine_gradual_dialog_on_title else R.string.routine_gradual_dialog_off_title
                // firstOrNull yields gradualMinutes or null, and indexOf then gives its position
                // or -1, in which case no item is preselected. For example, with values 0, 5, 10
                // and gradualMinutes 5, item 1 is checked.
                val selectedIndex = minuteValues.indexOf(minuteValues.firstOrNull { it == gradualMinutes })
                AlertDialog.Builder(this).setTitle(titleRes).setSingleChoiceItems(titles, selectedIndex, DialogInterface.OnClickListener { dialog, which ->
                    gradualMinutes = minuteValues[which]
                    updateGradualText()
                    dialog.dismiss()
                }).show()
            }
        }
        // Shows the label for the default of 0 minutes before any choice is made.
        updateGradualText()

        findViewById<TextView>(R.id.routineOnOffTitle).text = resources.getText(R.string.routine_on_off_title).highlightFirstWord()
        findViewById<TextView>(R.id.routineWhatTitle).text = resources.getText(R.string.routine_what_title).highlightFirstWord()

        // On each cache update, the available lights are fetched on a new thread and delivered on
        // the main thread, where they replace activeLights and rebuild the adapter. A null list
        // throws at the non-null assertion.
        cacheUpdateListener = object : CacheUpdateListener {
            override fun onCacheUpdated() {
                hueSDK.cacheManager.availableLights
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Action1<List<LightData>> {
                            override fun call(list: List<LightData>?) {
                                activeLights = list!!
                                updateLightAdapter()
                            }
                        })
            }
        }
        hueSDK.addCacheUpdateListener(cacheUpdateListener)
        lightSelectorRecycler.layoutManager = LinearLayoutManager(this)

        // Ignored until the first light list has built an adapter. Each tap flips the checkbox and
        // clears all three adapter collections before refilling them.
        findViewById<View>(R.id.routineWhatAllContainer).setOnClickListener {
            if (lightSelectorRecycler.adapter == null) {
                return@setOnClickListener
            }
            allLightSelector.isChecked = !allLightSelector.isChecked
            lightSelectorAdapter.clearSelectedLights()
            lightSelectorAdapter.clearUnselectedLights()
            lightSelectorAdapter.clearSelectedLightIds()

            // When checked, only reachable lights become selected, with their ids; unreachable
            // ones go to the unselected list. For example, three lights with one unreachable gives
            // two selected and one unselected. When unchecked, every light is unselected.
            if (allLightSelector.isChecked) {
                activeLights.forEach {
                    if (it.isReachable) {
                        lightSelectorAdapter.addSelectedLight(it)
                        lightSelectorAdapter.addSelectedLightsUniqueId(it.uniqueId)
                    } else {
                        lightSelectorAdapter.addUnselectedLight(it)
                    }
                }
            } else {
                activeLights.forEach {
                    lightSelectorAdapter.addUnselectedLight(it)
                }
            }

            lightSelectorAdapter.notifyDataSetChanged()
        }

        if (is24HourFormat) {
            findViewById<View>(R.id.routineEndAmPm).visibility = View.GONE
        }

        // Yes enables the end time and end fade and records the reverse. enableEndControls also
        // shows the fab so the routine can be finished.
        endYesBtn.setOnClickListener {
            enableEndControls()
            endReverse = true
            endYesBtn.setTextColor(colorAccent)
            endNoBtn.setTextColor(Color.WHITE)
        }

        // No dims the end controls but still shows the fab, so the routine can be finished without
        // an end action.
        endNoBtn.setOnClickListener {
            disableEndControls()
            endReverse = false
            endYesBtn.setTextColor(Color.WHITE)
            endNoBtn.setTextColor(colorAccent)
        }

        // Default end time of 20:00. In 12-hour mode this shows as "8" and "00", with PM accented
        // once enabled.
        selectedEndTime.set(Calendar.HOUR_OF_DAY, 20)
        selectedEndTime.set(Calendar.MINUTE, 0)
        updateEndTimeText()

        // Gated on turnOn only, so the end time can be picked even before Yes or No is chosen.
        findViewById<View>(R.id.routineEndWhenContainer).setOnClickListener {
            if (turnOn != null) {
                TimePickerDialog(this, TimePickerDialog.OnTimeSetListener { _, hour, minute ->
                    selectedEndTime.set(Calendar.HOUR_OF_DAY, hour)
                    selectedEndTime.set(Calendar.MINUTE, minute)
                    updateEndTimeText()
                }, selectedEndTime.get(Calendar.HOUR_OF_DAY), selectedEndTime.get(Calendar.MINUTE), is24HourFormat).show()
            }
        }

        endHowGradualBtn.setOnClickListener {
            val onOff = turnOn
            // A local copy of the property gives a stable non-null value after the check. The
            // dialog title uses the opposite state from the start dialog.
            val endReverse = endReverse
            if (onOff != null && endReverse != null) {
                val titles = resources.getStringArray(R.array.routine_gradual_texts)
                val minuteValues = resources.getStringArray(R.array.routine_gradual_values).map { it.toInt() }
                val titleRes = if (onOff) R.string.routine_gradual_dialog_off_title else R.string.routine_gradual_dialog_on_title
                val selectedIndex = minuteValues.indexOf(minuteValues.firstOrNull { it == endGradualMinutes })
                AlertDialog.Builder(this).setTitle(titleRes).setSingleChoiceItems(titles, selectedIndex, DialogInterface.OnClickListener { dialog, which ->
                    endGradualMinutes = minuteValues[which]
                    updateEndGradualText()
                    dialog.dismiss()
                }).show()
            }
        }
        updateEndGradualText()

        // Until On or Off is chosen, the title is the raw resource text. The On and Off listeners
        // replace it with the formatted version.
        endTitle.setText(resources.getText(R.string.routine_end_on_off_title).highlightFirstWord())
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the listener instance saved in onCreate, so no further cache updates reach
        // this activity.
        hueSDK?.removeCacheUpdateListener(cacheUpdateListener)
    }

    /**
     * On the first panel, back behaves normally. Otherwise it steps back one panel. Leaving the
     * last panel first restores the visible arrow fab, because the last panel may have hidden it
     * or switched it to a check mark.
     */
    override fun onBackPressed() {
        if (viewFlipper.displayedChild == 0) {
            super.onBackPressed()
        } else {
            if (viewFlipper.displayedChild == viewFlipper.childCount - 1) {
                fab.visibility = View.VISIBLE
                fab.setImageResource(R.drawable.ic_right_arrow)
            }
            viewFlipper.setInAnimation(this, R.anim.in_from_left)
            viewFlipper.setOutAnimation(this, R.anim.out_to_right)
            viewFlipper.showPrevious()
        }
    }

    fun updateGradualText() {
        val times = resources.getStringArray(R.array.routine_gradual_texts)
        // The label is found by matching gradualMinutes against the parsed values and using the
        // same index in routine_gradual_texts. For example, a value found at index 2 shows the
        // third text.
        val selectedIndex = resources.getStringArray(R.array.routine_gradual_values).map { it.toInt() }.indexOfFirst { it == gradualMinutes }
        gradual.text = times[selectedIndex]
    }

    /**
     * Each view asks dayPattern about the weekday stored at its index. A set day gets an accent
     * circle with background-coloured text. An unset day gets white text, and background resource
     * 0 clears the circle.
     */
    fun updateRepeatDays() {
        listOf(routineDay1,
               routineDay2,
               routineDay3,
               routineDay4,
               routineDay5,
               routineDay6,
               routineDay7).forEachIndexed { index, textView ->
            val isSet = dayPattern.isCalendarDaySet(dayCodes[index])
            if (isSet) {
                textView.setTextColor(colorBg)
                textView.setBackgroundResource(R.drawable.accent_selection_circle)
            } else {
                textView.setTextColor(Color.WHITE)
                textView.setBackgroundResource(0)
            }
        }
    }

    fun updateTimeText() {
        // In 12-hour mode Calendar.HOUR runs 0 to 11, so 0 is shown as 12. For example, 00:15
        // shows "12" and "15" with AM, and 13:05 shows "1" and "05" with PM.
        val hour = if (is24HourFormat) selectedTime.get(Calendar.HOUR_OF_DAY) else selectedTime.get(Calendar.HOUR).let { if (it == 0) 12 else it }
        txtHour1.text = hour.toString()
        txtMin1.text = String.format("%02d", selectedTime.get(Calendar.MINUTE))

        // AM or PM is highlighted only in 12-hour mode and only after On or Off is chosen. Before
        // that, both views keep their current colour.
        if (!is24HourFormat && turnOn != null) {
            val amColor = if (selectedTime.get(Calendar.HOUR_OF_DAY) < 12) colorAccent else Color.WHITE
            val pmColor = if (selectedTime.get(Calendar.HOUR_OF_DAY) >= 12) colorAccent else Color.WHITE
            txtAm.setTextColor(amColor)
            txtPm.setTextColor(pmColor)
        }
    }

    /**
     * Switches the first panel from its dimmed look to its active one. The listeners call it only
     * while turnOn is still null, so it runs on the first choice.
     */
    private fun enableControls() {
        txtWhen.text = resources.getText(R.string.routine_when_title).highlightFirstWord()

        txtHour1.setTextColor(colorAccent)
        txtColon.setTextColor(Color.WHITE)
        txtMin1.setTextColor(Color.WHITE)
        updateTimeText()

        cbRepeat.isEnabled = true
        cbRepeat.setTextColor(if (cbRepeat.isChecked) colorAccent else Color.WHITE)

        txtGradualHow.text = resources.getText(R.string.routine_gradual_title).highlightFirstWord()
        txtGradual.setTextColor(Color.WHITE)
        gradual.setTextColor(colorAccent)

        fab.visibility = View.VISIBLE
    }

    fun updateLightAdapter() {
        if (activeLightIds == null) {
            // The default selection comes from the first list only: lights that are both reachable
            // and on. For example, lights A (on), B (off) and C (unreachable) give just A's id.
            activeLightIds = activeLights.filter { it.isReachable && it.isTurnedOn }.map { it.uniqueId }.toMutableList()
        }
        // A new adapter is built on every cache update, replacing the one the listener and the
        // all-lights toggle work with.
        lightSelectorAdapter = LightSelectorAdapter(activeLights, activeLightIds, lightSelectorActionListener, true)

        lightSelectorRecycler.adapter = lightSelectorAdapter
    }

    fun updateEndGradualText() {
        val times = resources.getStringArray(R.array.routine_gradual_texts)
        // Mirrors updateGradualText for endGradualMinutes, with the same rule that both resource
        // arrays share one order.
        val selectedIndex = resources.getStringArray(R.array.routine_gradual_values).map { it.toInt() }.indexOfFirst { it == endGradualMinutes }
        endHowGradualBtn.text = times[selectedIndex]
    }

    fun updateEndTimeText() {
        // Uses the same 12-hour conversion as updateTimeText: an HOUR of 0 shows as 12.
        var hour = if (is24HourFormat) selectedEndTime.get(Calendar.HOUR_OF_DAY) else selectedEndTime.get(Calendar.HOUR).let { if (it == 0) 12 else it }
        endWhenHour.text = hour.toString()
        endWhenMinute.text = String.format("%02d", selectedEndTime.get(Calendar.MINUTE))

        // The elvis operator treats a null endReverse as No, so AM or PM is highlighted only after
        // Yes is chosen.
        if (!is24HourFormat && turnOn != null && endReverse ?: false) {
            val amColor = if (selectedEndTime.get(Calendar.HOUR_OF_DAY) < 12) colorAccent else Color.WHITE
            val pmColor = if (selectedEndTime.get(Calendar.HOUR_OF_DAY) >= 12) colorAccent else Color.WHITE
            endWhenAm.setTextColor(amColor)
            endWhenPm.setTextColor(pmColor)
        }
    }

    /**
     * The highlighted titles colour every character through spans, so the inactive text colour
     * left by disableEndControls does not show. AM and PM are coloured from the end time even in
     * 24-hour mode, where their container is hidden.
     */
    private fun enableEndControls() {
        endWhenTitle.text = resources.getText(R.string.routine_when_title).highlightFirstWord()

        endWhenHour.setTextColor(colorAccent)
        endWhenColon.setTextColor(Color.WHITE)
        endWhenMinute.setTextColor(Color.WHITE)

        val amColor = if (selectedEndTime.get(Calendar.HOUR_OF_DAY) < 12) colorAccent else Color.WHITE
        val pmColor = if (selectedEndTime.get(Calendar.HOUR_OF_DAY) >= 12) colorAccent else Color.WHITE
        endWhenAm.setTextColor(amColor)
        endWhenPm.setTextColor(pmColor)

        endHowTitle.text = resources.getText(R.string.routine_gradual_title).highlightFirstWord()
        endHowGradual.setTextColor(Color.WHITE)
        endHowGradualBtn.setTextColor(colorAccent)

        fab.visibility = View.VISIBLE
    }

    /**
     * The titles are set as plain resource text without spans, so setTextColor can dim the whole
     * title.
     */
    private fun disableEndControls() {
        endWhenTitle.text = resources.getText(R.string.routine_when_title)
        endWhenTitle.setTextColor(colorInactive)

        endWhenHour.setTextColor(colorInactive)
        endWhenColon.setTextColor(colorInactive)
        endWhenMinute.setTextColor(colorInactive)

        endWhenAm.setTextColor(colorInactive)
        endWhenPm.setTextColor(colorInactive)

        endHowTitle.text = resources.getText(R.string.routine_gradual_title)
        endHowTitle.setTextColor(colorInactive)
        endHowGradual.setTextColor(colorInactive)
        endHowGradualBtn.setTextColor(colorInactive)

        fab.visibility = View.VISIBLE
    }

    /**
     * Splits on the first space: the first word gets the accent colour and the rest, including the
     * space, gets white. For example, with "When to start", characters 0 to 4 are accented and 4
     * to the end are white.
     */
    private fun CharSequence.highlightFirstWord() : SpannableString {
        val text = SpannableString(this)
        val firstWord = text.split(" ")[0]
        text.setSpan(ForegroundColorSpan(colorAccent), 0, firstWord.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        text.setSpan(ForegroundColorSpan(Color.WHITE), firstWord.length, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return text
    }

    /**
     * Returns the layout resource for this screen, which holds the R.id views that the fields
     * above look up.
     */
    override fun getLayoutId(): Int {
        return R.layout.activity_create_routine
    }
}
