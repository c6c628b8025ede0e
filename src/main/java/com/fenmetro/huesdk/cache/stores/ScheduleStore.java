package com.fenmetro.huesdk.cache.stores;

import com.fenmetro.huesdk.data.schedule.ScheduleData;

import java.util.List;

/**
 * Interface for the schedule store that can be used to save/read/update schedule data.
 */
public interface ScheduleStore
{
    /**
     * Returns the schedule data for the given schedule id.
     *
     * @param scheduleId The id of the schedule to find.
     *
     * @return {@code null} if no schedule is available for the given id. The found schedule data
     * otherwise.
     */
    ScheduleData getSchedule(String scheduleId);

    /**
     * Returns all schedules that are stored at the moment.
     *
     * @return The list of available schedules. Might be empty, but never {@code null}.
     */
    List<ScheduleData> getSchedules();

    /**
     * Returns all schedules for the given ids. Ids not in the store will be ignored.
     *
     * @param scheduleIds The ids to get the data for.
     *
     * @return All found schedules.
     */
    List<ScheduleData> getSchedules(String... scheduleIds);

    /**
     * Saves all schedules in the given list.
     *
     * @param list The schedules to save.
     */
    void saveSchedules(List<ScheduleData> list);

    /**
     * Saves the schedule data in the store. If a schedule id is already stored, it is overwritten.
     *
     * @param value The value to save.
     */
    void saveSchedule(ScheduleData value);

    /**
     * Deletes the given schedule id from the store. Not available ids will be ignored.
     *
     * @param scheduleId The id of the schedule to delete.
     */
    void deleteSchedule(String scheduleId);
}
