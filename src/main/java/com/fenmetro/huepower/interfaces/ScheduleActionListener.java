package com.fenmetro.huepower.interfaces;

import com.fenmetro.huesdk.data.schedule.ScheduleData;

/**
 * The actions that can be performed in a schedule adapter
 *
 */

public interface ScheduleActionListener {

	/**
	 * Open the gradually transition dialog
	 * @param scheduleData the schedule that gradually was clicked on
	 */

	void onGraduallyClicked(ScheduleData scheduleData);

	/**
	 * Delete a schedule after displaying a confirmation dialog
	 * @param scheduleData schedule to delete
	 */

	void onDelete(ScheduleData scheduleData);

	/**
	 * Time was clicked in the schedule (used to select it) (this opens the time picker dialog)
	 * @param scheduleData the schedule that selected
	 */

	void onTimeClicked(ScheduleData scheduleData);

	/**
	 * Toggle schedule from on to off
	 * @param scheduleData the schedule that was changed
	 * @param isChecked is the schedule active or not
	 */

	void onEnableChanged(ScheduleData scheduleData, boolean isChecked);

	/**
	 * Change if the schedule is repeatable
	 * @param scheduleData the schedule that was changed
	 * @param isChecked is the schedule repeatable or not
	 */

	void onRepeatChanged(ScheduleData scheduleData, boolean isChecked);

	/**
	 * Open light selection dialog
	 *
	 * @param scheduleData the schedule light selection was clicked on
	 */
	void onLightSelectionClicked(ScheduleData scheduleData);

	/**
	 * Handles changing of selected repeat day
	 *
	 * @param scheduleData the associated schedule
	 * @param dayIndex     the index of the changed day
	 */
	void onRepeatDaySelected(ScheduleData scheduleData, int dayIndex);

}
