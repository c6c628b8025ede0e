/*
 * Turns a wall-clock time, optional weekdays and a fade duration into a schedule and sends it
 * through a CreateScheduleCommand run on the MemCache. The setters chain and only store values.
 * createForLights builds a ScheduleData by computing a TimePattern and one ScheduleLightData per
 * light, grouped by each light's bridge serial. The stored time is when the fade should finish,
 * and generateTimePattern moves it back by the duration. fromSchedule rebuilds a builder from an
 * existing schedule and keeps its id, so the generated ScheduleData reuses it.
 */
package com.fenmetro.huesdk.data.schedule;

import com.fenmetro.huesdk.HueSDK;
import com.fenmetro.huesdk.MemCache;
import com.fenmetro.huesdk.command.schedules.CreateScheduleCommand;
import com.fenmetro.huesdk.data.group.BaseGroup;
import com.fenmetro.huesdk.data.light.LightData;
import com.fenmetro.huesdk.utils.MemCacheMissingException;
import com.fenmetro.huesdk.utils.TimePattern;
import com.fenmetro.huesdk.utils.Utils;

import java.util.Calendar;
import java.util.List;

public class ScheduleBuilder {
    private TimePattern.DayPattern dayPattern;

    private Calendar time;
    private String name = "Schedule";
    private String description = "Schedule created by HUEPower";
    private String scheduleId;

    /**
     * Fade length in minutes; setDurationInMinutes clamps negatives to 0, so it is never below 0.
     */
    private int durationInMinutes = 0;

    private final MemCache memCache;

    private ScheduleBuilder(MemCache memCache) {
        this.memCache = memCache;
    }

    public static ScheduleBuilder start() throws MemCacheMissingException {
        return new ScheduleBuilder(HueSDK.getMemCache());
    }

    public static ScheduleBuilder fromSchedule(MemCache memCache, ScheduleData scheduleData) {
        ScheduleBuilder scheduleBuilder = new ScheduleBuilder(memCache);

        int durationInMinutes = scheduleData.getFadeMinutes();

        // Time pattern fields 4 and 5 hold the hour and the minute
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, scheduleData.getTimePattern().get(4));
        calendar.set(Calendar.MINUTE, scheduleData.getTimePattern().get(5));

        // The stored pattern holds the fade start, and adding the fade gives the finish time this
        // builder keeps. For example, a 07:00 pattern with a 30-minute fade becomes 07:30, and
        // generateTimePattern later subtracts the 30 again.
        if (durationInMinutes >= 1) {
            // Long action
            calendar.add(Calendar.MINUTE, durationInMinutes);
        }

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        return scheduleBuilder
                .setName(scheduleData.getName())
                .setDescription(scheduleData.getDescription())
                .setDurationInMinutes(durationInMinutes)
                .setTime(hour, minute)
                .setDayPattern(scheduleData.getTimePattern().getDayPattern())
                .setScheduleId(scheduleData.getId());
    }

    private ScheduleBuilder setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;

        return this;
    }

    public ScheduleBuilder setName(String name) {
        Utils.requireNonNull(name);

        this.name = name;
        return this;
    }

    public ScheduleBuilder setDescription(String description) {
        Utils.requireNonNull(description);

        this.description = description;
        return this;
    }

    public ScheduleBuilder setDurationInMinutes(int durationInMinutes) {
        this.durationInMinutes = Math.max(0, durationInMinutes);
        return this;
    }

    public ScheduleBuilder setDayPattern(TimePattern.DayPattern dayPattern) {
        this.dayPattern = dayPattern;
        return this;
    }

    /**
     * Starts from today's date and the current moment, clears seconds and milliseconds, then sets
     * the hour and minute; generateTimePattern adjusts the date later.
     */
    public ScheduleBuilder setTime(int hour, int minute) {
        this.time = Calendar.getInstance();
        this.time.clear(Calendar.SECOND);
        this.time.clear(Calendar.MILLISECOND);
        this.time.set(Calendar.HOUR_OF_DAY, hour);
        this.time.set(Calendar.MINUTE, minute);
        return this;
    }

    /**
     * Converts minutes at 600 units per minute, the same factor getFadeMinutes divides by, with a
     * floor of 4; for example, 30 minutes gives 18000.
     */
    private int calculateTransitionTime() {
        return Math.max(this.durationInMinutes * 60 * 10, 4);
    }

    /**
     * Changes this.time in place, so each call shifts it back by the duration again. setTime must
     * run first, or requireNonNull rejects the null time.
     */
    private TimePattern generateTimePattern() {
        Utils.requireNonNull(this.time);

        TimePattern timePattern = TimePattern.builder();
        this.time.add(Calendar.MINUTE, -this.durationInMinutes);

        // A start already in the past moves to the next day; for example, at 22:00 a 07:00 start
        // becomes tomorrow's 07:00.
        if (this.time.before(Calendar.getInstance())) {
            this.time.add(Calendar.DAY_OF_YEAR, 1);
        }

        if (this.dayPattern != null && this.dayPattern.anySet()) {
            timePattern.setPatternType(TimePattern.PatternType.RecurringTime);

            // Steps forward one day at a time until the date lands on a selected weekday; the
            // anySet check above limits this branch to patterns with days set.
            while (!this.dayPattern.isCalendarDaySet(this.time.get(Calendar.DAY_OF_WEEK))) {
                this.time.add(Calendar.DAY_OF_WEEK, 1);
            }

            timePattern.setDayPattern(this.dayPattern.getPattern());
        } else {
            timePattern.setPatternType(TimePattern.PatternType.AbsoluteTime);
        }

        // Calendar months count from 0 and the pattern's from 1, hence the +1.
        timePattern.setDate(
                this.time.get(Calendar.YEAR),
                this.time.get(Calendar.MONTH) + 1,
                this.time.get(Calendar.DAY_OF_MONTH)
        );

        timePattern.setTime(this.time.get(Calendar.HOUR_OF_DAY), this.time.get(Calendar.MINUTE), 0);

        return timePattern;
    }

    /**
     * Reuses the scheduleId set by fromSchedule; otherwise ScheduleData assigns a random UUID.
     */
    private ScheduleData generateSchedule(List<LightData> lights) {
        TimePattern timePattern = generateTimePattern();

        ScheduleData scheduleData;

        if(this.scheduleId != null) {
            scheduleData = new ScheduleData(this.scheduleId);
        } else {
            scheduleData = new ScheduleData();
        }

        scheduleData.setName(this.name);
        scheduleData.setDescription(this.description);
        scheduleData.setTimePattern(timePattern);
        scheduleData.setEnabled(true);

        for (LightData light : lights) {
            ScheduleLightData scheduleLightData = ScheduleLightData.fromLightData(light);
            // Forces on whatever the light's current state, so the schedule switches each light
            // on.
            scheduleLightData.setOn(true);
            // With no duration the transition time stays unset, and ScheduleLightData reports its
            // default of 4.
            if (this.durationInMinutes > 0) {
                scheduleLightData.setTransitionTime(calculateTransitionTime());
            }
            // Entries are grouped by the light's bridge serial, and a light with the same uniqueId
            // on that bridge replaces the earlier one.
            scheduleData.addLight(scheduleLightData, light.getBridgeSerialNumber());
        }

        return scheduleData;
    }

    /**
     * Returns the local ScheduleData id, not an id assigned by a bridge.
     */
    public String createForLights(List<LightData> lights) {
        ScheduleData scheduleData = generateSchedule(lights);

        this.memCache.runCommand(new CreateScheduleCommand(this.memCache, scheduleData));

        return scheduleData.getId();
    }

    public String createForGroup(BaseGroup group) {
        return createForLights(group.getLights());
    }
}
