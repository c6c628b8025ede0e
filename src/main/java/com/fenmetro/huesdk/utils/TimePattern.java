/*
 * Converts between a schedule time string and a mutable value object holding its parts, in both
 * directions. parsePattern tries each of eight anchored regular expressions and fills a fresh
 * instance through the same chained setters callers use. It also records which form matched, so
 * that asPatternString can go the other way: it range-checks the fields that form needs, then
 * formats them with zero padding. Every numeric field starts at -1 to mean unset. Weekly forms
 * carry their week days as a bit mask, built and read through the nested DayPattern class.
 */
package com.fenmetro.huesdk.utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Help class to build the time patterns.
 * <p/>
 */
@SuppressWarnings("unused")
public class TimePattern {

    /**
     * Keys accepted by get; each selects one field, and any other value makes get throw
     * IllegalStateException.
     */
    public static final int YEAR = 1;
    public static final int MONTH = 2;
    public static final int DAY = 3;
    public static final int START_HOUR = 4;
    public static final int START_MINUTE = 5;
    public static final int START_SECOND = 6;
    public static final int END_HOUR = 7;
    public static final int END_MINUTE = 8;
    public static final int END_SECOND = 9;
    public static final int RECURRENCE_COUNT = 10;

    /**
     * Maps each form to its regular expression; the static block fills it once and afterwards it
     * is only read. Every expression is anchored at both ends, and the eight differ in prefix or
     * in the A suffix, so at most one can match a given string and the HashMap's iteration order
     * cannot change which form parsePattern finds.
     */
    private static final Map<PatternType, String> allPatterns = new HashMap<>();
    /**
     * Groups 1 to 6 are year, month, day, hour, minute and second, with exactly four or two digits
     * each; parseAsAbsoluteTime reads them by these group numbers.
     */
    private static final String ABSOLUTE_TIME_PATTERN = "^(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})$";
    /**
     * The absolute form followed by A and three more two-digit groups, 7 to 9, for the end time.
     */
    private static final String RANDOMIZED_TIME_PATTERN = "^(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})A(\\d{2}):(\\d{2}):(\\d{2})$";
    /**
     * Weekly form: W, a three-digit day mask in group 1, then the time in groups 2 to 4; the
     * escaped slash matches a plain slash.
     */
    private static final String RECURRING_TIME_PATTERN = "^W(\\d{3})\\/T(\\d{2}):(\\d{2}):(\\d{2})$";
    private static final String RECURRING_RANDOMIZED_TIME_PATTERN = "^W(\\d{3})\\/T(\\d{2}):(\\d{2}):(\\d{2})A(\\d{2}):(\\d{2}):(\\d{2})$";
    /**
     * Duration forms start with PT; the random variant adds an A part in groups 4 to 6.
     */
    private static final String TIMER_PATTERN = "^PT(\\d{2}):(\\d{2}):(\\d{2})$";
    private static final String RANDOM_TIMER_PATTERN = "^PT(\\d{2}):(\\d{2}):(\\d{2})A(\\d{2}):(\\d{2}):(\\d{2})$";
    /**
     * Group 1, the recurrence count, is optional, so R/PT00:10:00 matches with group 1 null; in
     * both recurring timer forms the time sits in groups 2 to 4.
     */
    private static final String RECURRING_TIMER_PATTERN = "^R(\\d{2})?\\/PT(\\d{2}):(\\d{2}):(\\d{2})$";
    private static final String RECURRING_RANDOM_TIMER_PATTERN = "^R(\\d{2})?\\/PT(\\d{2}):(\\d{2}):(\\d{2})A(\\d{2}):(\\d{2}):(\\d{2})$";

    static {
        allPatterns.put(PatternType.AbsoluteTime, ABSOLUTE_TIME_PATTERN);
        allPatterns.put(PatternType.RandomizedTime, RANDOMIZED_TIME_PATTERN);
        allPatterns.put(PatternType.RecurringTime, RECURRING_TIME_PATTERN);
        allPatterns.put(PatternType.RecurringRandomizedTime, RECURRING_RANDOMIZED_TIME_PATTERN);
        allPatterns.put(PatternType.Timer, TIMER_PATTERN);
        allPatterns.put(PatternType.RandomTimer, RANDOM_TIMER_PATTERN);
        allPatterns.put(PatternType.RecurringTimer, RECURRING_TIMER_PATTERN);
        allPatterns.put(PatternType.RecurringRandomTimer, RECURRING_RANDOM_TIMER_PATTERN);
    }

    /**
     * Each field stays -1 until a setter or parser assigns it; -1 fails every range check below,
     * so formatting a form whose time or date fields were never set throws instead of printing -1.
     */
    private int year = -1;
    private int month = -1;
    private int day = -1;
    private int hour = -1;
    private int min = -1;
    private int sec = -1;
    /**
     * End of the random window, written after A; only the randomized forms check and print it.
     */
    private int hour2 = -1;
    private int min2 = -1;
    private int sec2 = -1;
    /**
     * Counts above zero print as two digits after R; zero or the -1 default print a bare R/.
     */
    private int recurrenceCount = -1;
    /**
     * Week day bit mask built from the DayPattern flags; the weekly forms reject a negative value
     * as missing.
     */
    private int dayPattern = -1;

    /**
     * Form recorded by parsePattern or setPatternType and read by the no-argument asPatternString;
     * null until one of them sets it.
     */
    private TimePattern.PatternType patternType;

    /**
     * Reads one field by the component constants above; a field that was never set returns -1
     * rather than throwing.
     */
    public int get(@PatternComponent int component) {
        switch (component) {
            case YEAR:
                return year;
            case MONTH:
                return month;
            case DAY:
                return day;
            case START_HOUR:
                return hour;
            case START_MINUTE:
                return min;
            case START_SECOND:
                return sec;
            case END_HOUR:
                return hour2;
            case END_MINUTE:
                return min2;
            case END_SECOND:
                return sec2;
            case RECURRENCE_COUNT:
                return recurrenceCount;
            default:
                throw new IllegalStateException("Unknown pattern component: " + component);
        }
    }

    /**
     * Wraps the stored mask; zero and the -1 default both give an empty DayPattern. The returned
     * object holds its own int, so editing it leaves this instance unchanged; pass its getPattern
     * value back to setDayPattern to store the edit.
     */
    public DayPattern getDayPattern() {
        return dayPattern <= 0 ? new DayPattern() : DayPattern.fromPattern(dayPattern);
    }

    /**
     * Builds a local-time Calendar from the date and the start time. Calendar months count from
     * zero, so a stored month of 3 is passed as 2. Milliseconds are cleared because getInstance
     * starts from the current instant, whose milliseconds would otherwise remain. No range check
     * runs here, so unset -1 fields go into the Calendar as they are.
     */
    public Calendar getStartTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month - 1, day, hour, min, sec);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Turns a schedule string into an instance with its form recorded, and throws
     * IllegalArgumentException when no expression matches. Only digit counts are checked at this
     * stage, so PT25:00:00 parses with hour 25 and fails later, when it is formatted.
     */
    public static TimePattern parsePattern(String pattern) {
        PatternType detectedPattern = null;
        Matcher matcher = null;

        // Each expression is compiled on every call. The loop stops at the first match and leaves
        // matcher holding it, and the switch below reads groups from that matcher.
        for (PatternType patternId : allPatterns.keySet()) {
            matcher = Pattern.compile(allPatterns.get(patternId)).matcher(pattern);
            if (matcher.matches()) {
                detectedPattern = patternId;
                break;
            }
        }

        if (detectedPattern == null) {
            throw new IllegalArgumentException("Could not recognize pattern");
        }

        // builder returns a fresh instance, so the parse helpers only need to fill in fields.
        TimePattern result = TimePattern.builder().setPatternType(detectedPattern);

        // Each form has a case, so every recognised string is parsed by exactly one helper.
        switch (detectedPattern) {
            case AbsoluteTime:
                parseAsAbsoluteTime(matcher, result);
                break;

            case RandomizedTime:
                parseAsRandomizedTime(matcher, result);
                break;

            case RecurringTime:
                parseAsRecurringTime(matcher, result);
                break;

            case RecurringRandomizedTime:
                parseAsRecurringRandomizedTime(matcher, result);
                break;

            case Timer:
                parseAsTimer(matcher, result);
                break;

            case RandomTimer:
                parseAsRandomTimer(matcher, result);
                break;

            case RecurringTimer:
                parseAsRecurringTimer(matcher, result);
                break;

            case RecurringRandomTimer:
                parseAsRecurringRandomTimer(matcher, result);
                break;
        }

        return result;
    }

    /**
     * Returns a new empty instance; the setters below change it in place and return the same
     * object for chaining.
     */
    public static TimePattern builder() {
        return new TimePattern();
    }

    /**
     * Values are stored as given; ranges are checked only when a string is formatted.
     */
    public TimePattern setDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
        return this;
    }

    public TimePattern setTime(int hour, int min, int sec) {
        this.hour = hour;
        this.min = min;
        this.sec = sec;
        return this;
    }

    public TimePattern setRandomEndTime(int hour2, int min2, int sec2) {
        this.hour2 = hour2;
        this.min2 = min2;
        this.sec2 = sec2;
        return this;
    }

    /**
     * Stored without checks; see recurrenceCount for how the value prints.
     */
    public TimePattern setReccurenceCount(int recurrenceCount) {
        this.recurrenceCount = recurrenceCount;
        return this;
    }

    /**
     * To provide a builder style interface for building day patterns, please check {@link DayPattern} for
     * help.
     *
     * @param dayPattern the encoded day pattern.
     * @return the builder to chain the calls.
     * @see DayPattern
     */
    public TimePattern setDayPattern(int dayPattern) {
        // Stored as given; a negative value makes the weekly forms throw when formatted.
        this.dayPattern = dayPattern;
        return this;
    }

    /**
     * Only needed before the no-argument asPatternString; asPatternString with a type argument
     * ignores this field.
     */
    public TimePattern setPatternType(PatternType patternType) {
        this.patternType = patternType;
        return this;
    }

    /**
     * Formats the fields as the given form, regardless of the stored type. It throws
     * IllegalStateException when a field that form needs is out of range. Every enum constant has
     * its own case here.
     */
    public String asPatternString(PatternType patternType) {
        switch (patternType) {
            case AbsoluteTime:
                return asAbsoluteTime();

            case RandomizedTime:
                return asRandomizedTime();

            case RecurringTime:
                return asRecurringTime();

            case RecurringRandomizedTime:
                return asRecurringRandomizedTime();

            case Timer:
                return asTimer();

            case RandomTimer:
                return asRandomTimer();

            case RecurringTimer:
                return asRecurringTimer();

            case RecurringRandomTimer:
                return asRecurringRandomTimer();

            default:
                return null;
        }
    }

    /**
     * Formats as the stored type, so a parsed instance can be written back out in the same form.
     */
    public String asPatternString() {
        if (patternType == null) {
            throw new IllegalStateException("Please specify the pattern type");
        }
        return asPatternString(patternType);
    }

    /**
     * Checks the date, then the time, before building any text, so an invalid field never reaches
     * the formatted string.
     */
    private String asAbsoluteTime() {
        checkDateValidity();
        checkTimeValidity();

        return formatDate() + "T" + formatTime();
    }

    /**
     * Adds the end time after A; the date, time and end time must all be in range, or it throws
     * before formatting.
     */
    private String asRandomizedTime() {
        checkDateValidity();
        checkTimeValidity();
        checkRandomEndTimeValidity();

        return formatDate() + "T" + formatTime() + "A" + formatRandomEndTime();
    }

    /**
     * Needs only the time and a mask of zero or more; a mask of zero prints as W000. For example,
     * WEEKDAYS (124) and 6:30:00 give W124/T06:30:00.
     */
    private String asRecurringTime() {
        checkTimeValidity();

        if (dayPattern < 0) {
            throw new IllegalStateException("Recurrence pattern is missing");
        }

        return "W" + formatDayPattern() + "/T" + formatTime();
    }

    /**
     * Same as asRecurringTime with the A end time added; the time and end time are checked before
     * the mask, so a bad time is reported first.
     */
    private String asRecurringRandomizedTime() {
        checkTimeValidity();
        checkRandomEndTimeValidity();

        if (dayPattern < 0) {
            throw new IllegalStateException("Recurrence pattern is missing");
        }

        return "W" + formatDayPattern() + "/T" + formatTime() + "A" + formatRandomEndTime();

    }

    /**
     * A duration written as hours, minutes and seconds: 1 hour 30 minutes gives PT01:30:00.
     */
    private String asTimer() {
        checkTimeValidity();
        return "PT" + formatTime();
    }

    private String asRandomTimer() {
        checkTimeValidity();
        checkRandomEndTimeValidity();
        return "PT" + formatTime() + "A" + formatRandomEndTime();
    }

    /**
     * The prefix comes from recurrenceCount: 3 gives R03/PT..., while 0 or -1 give R/PT..., which
     * parsePattern reads back with the count left at -1. asTimer repeats the time check.
     */
    private String asRecurringTimer() {
        checkTimeValidity();
        return (recurrenceCount > 0 ? String.format("R%02d/", recurrenceCount) : "R/") + asTimer();
    }

    /**
     * Same prefix rule, followed by the random timer text, which also checks the end time.
     */
    private String asRecurringRandomTimer() {
        checkTimeValidity();
        return (recurrenceCount > 0 ? String.format("R%02d/", recurrenceCount) : "R/") + asRandomTimer();
    }

    /**
     * Pads the year to four digits and the month and day to two; wider values print in full.
     */
    private String formatDate() {
        return String.format("%04d-%02d-%02d", year, month, day);
    }

    private String formatTime() {
        return String.format("%02d:%02d:%02d", hour, min, sec);
    }

    private String formatRandomEndTime() {
        return String.format("%02d:%02d:%02d", hour2, min2, sec2);
    }

    /**
     * Pads the mask to three digits to match the W group in the weekly expressions; WEEKENDS (3)
     * becomes 003.
     */
    private String formatDayPattern() {
        return String.format("%03d", dayPattern);
    }

    /**
     * Group numbers follow ABSOLUTE_TIME_PATTERN; every group there is required, so each parseInt
     * receives digits only.
     */
    private static void parseAsAbsoluteTime(Matcher matcher, TimePattern result) {
        int year = Integer.parseInt(matcher.group(1));
        int month = Integer.parseInt(matcher.group(2));
        int day = Integer.parseInt(matcher.group(3));
        int hour = Integer.parseInt(matcher.group(4));
        int min = Integer.parseInt(matcher.group(5));
        int sec = Integer.parseInt(matcher.group(6));

        result.setDate(year, month, day).setTime(hour, min, sec);
    }

    /**
     * Groups 7 to 9 hold the end time written after A.
     */
    private static void parseAsRandomizedTime(Matcher matcher, TimePattern result) {
        int year = Integer.parseInt(matcher.group(1));
        int month = Integer.parseInt(matcher.group(2));
        int day = Integer.parseInt(matcher.group(3));
        int hour = Integer.parseInt(matcher.group(4));
        int min = Integer.parseInt(matcher.group(5));
        int sec = Integer.parseInt(matcher.group(6));
        int hour2 = Integer.parseInt(matcher.group(7));
        int min2 = Integer.parseInt(matcher.group(8));
        int sec2 = Integer.parseInt(matcher.group(9));

        result.setDate(year, month, day).setTime(hour, min, sec).setRandomEndTime(hour2, min2, sec2);
    }

    /**
     * Group 1 is the three-digit mask, so W065 gives mask 65, which is Monday (64) plus Sunday
     * (1).
     */
    private static void parseAsRecurringTime(Matcher matcher, TimePattern result) {
        int dayPattern = Integer.parseInt(matcher.group(1));
        int hour = Integer.parseInt(matcher.group(2));
        int min = Integer.parseInt(matcher.group(3));
        int sec = Integer.parseInt(matcher.group(4));

        result.setTime(hour, min, sec).setDayPattern(dayPattern);
    }

    /**
     * Same groups as the weekly form, plus groups 5 to 7 for the end time.
     */
    private static void parseAsRecurringRandomizedTime(Matcher matcher, TimePattern result) {
        int dayPattern = Integer.parseInt(matcher.group(1));
        int hour = Integer.parseInt(matcher.group(2));
        int min = Integer.parseInt(matcher.group(3));
        int sec = Integer.parseInt(matcher.group(4));
        int hour2 = Integer.parseInt(matcher.group(5));
        int min2 = Integer.parseInt(matcher.group(6));
        int sec2 = Integer.parseInt(matcher.group(7));

        result.setTime(hour, min, sec).setRandomEndTime(hour2, min2, sec2).setDayPattern(dayPattern);
    }

    /**
     * Only the time is set; the date, end time, count and mask stay at -1.
     */
    private static void parseAsTimer(Matcher matcher, TimePattern result) {
        int hour = Integer.parseInt(matcher.group(1));
        int min = Integer.parseInt(matcher.group(2));
        int sec = Integer.parseInt(matcher.group(3));

        result.setTime(hour, min, sec);
    }

    private static void parseAsRandomTimer(Matcher matcher, TimePattern result) {
        int hour = Integer.parseInt(matcher.group(1));
        int min = Integer.parseInt(matcher.group(2));
        int sec = Integer.parseInt(matcher.group(3));
        int hour2 = Integer.parseInt(matcher.group(4));
        int min2 = Integer.parseInt(matcher.group(5));
        int sec2 = Integer.parseInt(matcher.group(6));

        result.setTime(hour, min, sec).setRandomEndTime(hour2, min2, sec2);
    }

    /**
     * The time groups start at 2 because group 1 is the optional count.
     */
    private static void parseAsRecurringTimer(Matcher matcher, TimePattern result) {
        int hour = Integer.parseInt(matcher.group(2));
        int min = Integer.parseInt(matcher.group(3));
        int sec = Integer.parseInt(matcher.group(4));
        result.setTime(hour, min, sec);
        // group returns null when the optional count is absent, so R/PT00:10:00 leaves the count
        // at -1, while R03/PT00:10:00 stores 3.
        if (matcher.group(1) != null) {
            result.setReccurenceCount(Integer.parseInt(matcher.group(1)));
        }
    }

    /**
     * Mirrors parseAsRecurringTimer, with the end time in groups 5 to 7.
     */
    private static void parseAsRecurringRandomTimer(Matcher matcher, TimePattern result) {
        int hour = Integer.parseInt(matcher.group(2));
        int min = Integer.parseInt(matcher.group(3));
        int sec = Integer.parseInt(matcher.group(4));
        int hour2 = Integer.parseInt(matcher.group(5));
        int min2 = Integer.parseInt(matcher.group(6));
        int sec2 = Integer.parseInt(matcher.group(7));

        result.setTime(hour, min, sec).setRandomEndTime(hour2, min2, sec2);
        if (matcher.group(1) != null) {
            result.setReccurenceCount(Integer.parseInt(matcher.group(1)));
        }
    }

    /**
     * Called before formatting any form that prints a date.
     */
    private void checkDateValidity() {
        if (!isDateValid()) {
            throw new IllegalStateException("The specified date is not valid");
        }
    }

    /**
     * Checks ranges only: a year of 1970 or later, a month from 1 to 12, and a day from 1 to 31
     * whatever the month.
     */
    private boolean isDateValid() {
        boolean yearOk = 1970 <= year;
        boolean monthOk = month > 0 && month <= 12;
        boolean dayOk = day > 0 && day <= 31;

        return yearOk && monthOk && dayOk;
    }

    /**
     * Called before formatting every form, since each one prints the start time.
     */
    private void checkTimeValidity() {
        if (!isTimeValid()) {
            throw new IllegalStateException("The specified time is not valid");
        }
    }

    /**
     * Accepts 00:00:00 through 23:59:59; -1 in any field fails.
     */
    private boolean isTimeValid() {
        boolean hourOk = hour >= 0 && hour < 24;
        boolean minOk = min >= 0 && min < 60;
        boolean secOk = sec >= 0 && sec < 60;

        return hourOk && minOk && secOk;
    }

    private void checkRandomEndTimeValidity() {
        if (!isRandomEndTimeValid()) {
            throw new IllegalStateException("The specified random end time is not valid");
        }
    }

    /**
     * Same bounds as isTimeValid, applied to the end time.
     */
    private boolean isRandomEndTimeValid() {
        boolean hourOk = hour2 >= 0 && hour2 < 24;
        boolean minOk = min2 >= 0 && min2 < 60;
        boolean secOk = sec2 >= 0 && sec2 < 60;

        return hourOk && minOk && secOk;
    }


    /**
     * Copies every field into a fresh instance built with the constructor rather than super.clone,
     * so the class does not need Cloneable. All fields are ints or an enum, so the copy shares no
     * mutable state.
     */
    @Override
    public TimePattern clone() {
        TimePattern clone = new TimePattern();
        clone.year = this.year;
        clone.month = this.month;
        clone.day = this.day;
        clone.hour = this.hour;
        clone.min = this.min;
        clone.sec = this.sec;
        clone.hour2 = this.hour2;
        clone.min2 = this.min2;
        clone.sec2 = this.sec2;
        clone.recurrenceCount = this.recurrenceCount;
        clone.dayPattern = this.dayPattern;
        clone.patternType = this.patternType;
        return clone;
    }

    /**
     * Compares every field, including the form, so matching values with different stored types, or
     * with one type null, are unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TimePattern that = (TimePattern) o;

        if (year != that.year) return false;
        if (month != that.month) return false;
        if (day != that.day) return false;
        if (hour != that.hour) return false;
        if (min != that.min) return false;
        if (sec != that.sec) return false;
        if (hour2 != that.hour2) return false;
        if (min2 != that.min2) return false;
        if (sec2 != that.sec2) return false;
        if (recurrenceCount != that.recurrenceCount) return false;
        if (dayPattern != that.dayPattern) return false;
        return patternType == that.patternType;

    }

    /**
     * Combines the same fields as equals using the usual multiply-by-31 scheme, so equal instances
     * get equal hashes.
     */
    @Override
    public int hashCode() {
        int result = year;
        result = 31 * result + month;
        result = 31 * result + day;
        result = 31 * result + hour;
        result = 31 * result + min;
        result = 31 * result + sec;
        result = 31 * result + hour2;
        result = 31 * result + min2;
        result = 31 * result + sec2;
        result = 31 * result + recurrenceCount;
        result = 31 * result + dayPattern;
        result = 31 * result + (patternType != null ? patternType.hashCode() : 0);
        return result;
    }

    /**
     * Kept only in source, so it marks which ints get expects but checks nothing at runtime; get
     * still throws on unknown values.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PatternComponent {}

    /**
     * One constant per expression in allPatterns; a new form needs an expression, a parse helper
     * and a format case.
     */
    public enum PatternType {
        AbsoluteTime,
        RandomizedTime,
        RecurringTime,
        RecurringRandomizedTime,
        Timer,
        RandomTimer,
        RecurringTimer,
        RecurringRandomTimer
    }

    /*
     * Set of week days encoded as a bit mask ("day pattern").
     */
    public static class DayPattern {

        /**
         * Bit flag for Sunday.
         *
         * @see java.util.Calendar#SUNDAY
         */
        public static final int DAY_SUNDAY = 0x00000001;

        /**
         * Bit flag for Saturday.
         *
         * @see java.util.Calendar#SATURDAY
         */
        public static final int DAY_SATURDAY = 0x00000002;

        /**
         * Bit flag for Friday.
         *
         * @see java.util.Calendar#FRIDAY
         */
        public static final int DAY_FRIDAY = 0x00000004;

        /**
         * Bit flag for Thursday.
         *
         * @see java.util.Calendar#THURSDAY
         */
        public static final int DAY_THURSDAY = 0x00000008;

        /**
         * Bit flag for Wednesday.
         *
         * @see java.util.Calendar#WEDNESDAY
         */
        public static final int DAY_WEDNESDAY = 0x00000010;

        /**
         * Bit flag for Tuesday.
         *
         * @see java.util.Calendar#TUESDAY
         */
        public static final int DAY_TUESDAY = 0x00000020;

        /**
         * Bit flag for Monday.
         *
         * @see java.util.Calendar#MONDAY
         */
        public static final int DAY_MONDAY = 0x00000040;

        /**
         * All weekend days.
         */
        public static final int WEEKENDS = DAY_SUNDAY | DAY_SATURDAY;

        /**
         * All week days.
         */
        public static final int WEEKDAYS = DAY_MONDAY | DAY_TUESDAY | DAY_WEDNESDAY | DAY_THURSDAY | DAY_FRIDAY;

        /**
         * Bit mask of DAY_ flags; it starts at zero, meaning no day is set.
         */
        private int pattern;

        /**
         * Wraps a raw mask as given, keeping any bits above Monday's.
         */
        public static DayPattern fromPattern(int pattern) {
            DayPattern result = new DayPattern();
            result.pattern = pattern;
            return result;
        }

        public DayPattern addWeekdays() {
            addDay(WEEKDAYS);
            return this;
        }

        public DayPattern addWeekends() {
            addDay(WEEKENDS);
            return this;
        }

        /**
         * ORs the given flags in, so a combined mask such as WEEKDAYS adds five days at once, and
         * adding a day that is already set changes nothing.
         */
        public DayPattern addDay(int day) {
            this.pattern |= day;
            return this;
        }

        /**
         * XOR toggles each given flag: inverting DAY_SUNDAY on WEEKENDS (3) leaves Saturday only
         * (2).
         */
        public DayPattern invertDay(int day) {
            this.pattern ^= day;
            return this;
        }

        /**
         * Converts a Calendar day value to its flag before testing; Calendar.MONDAY, for example,
         * tests DAY_MONDAY.
         */
        public boolean isCalendarDaySet(int day) {
            return isSet(mapCalendarDay(day));
        }

        /**
         * True only when all seven day bits are set; bits above them do not matter.
         */
        public boolean isAllSet() {

            int[] days = new int[]{
                    DAY_MONDAY,
                    DAY_TUESDAY,
                    DAY_WEDNESDAY,
                    DAY_THURSDAY,
                    DAY_FRIDAY,

                    DAY_SATURDAY,
                    DAY_SUNDAY
            };

            for (int day: days) {
                if (!isSet(day)) {
                    return false;
                }
            }

            return true;
        }

        /**
         * True only when all five weekday bits are set and neither weekend bit is; mask 124
         * qualifies, while 125, which adds Sunday, does not.
         */
        public boolean isOnlyWeekdaysSet() {
            int[] weekDays = new int[] {
                    DAY_MONDAY,
                    DAY_TUESDAY,
                    DAY_WEDNESDAY,
                    DAY_THURSDAY,
                    DAY_FRIDAY
            };

            for (int day: weekDays) {
                if (!isSet(day)) {
                    return false;
                }
            }

            int[] weekendDays = new int[] {
                    DAY_SATURDAY,
                    DAY_SUNDAY
            };

            for (int day: weekendDays) {
                if (isSet(day)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Mirror of isOnlyWeekdaysSet: both weekend bits set and no weekday bit, as in mask 3.
         */
        public boolean isOnlyWeekendsSet() {
            int[] weekDays = new int[] {
                    DAY_MONDAY,
                    DAY_TUESDAY,
                    DAY_WEDNESDAY,
                    DAY_THURSDAY,
                    DAY_FRIDAY
            };

            for (int day: weekDays) {
                if (isSet(day)) {
                    return false;
                }
            }

            int[] weekendDays = new int[] {
                    DAY_SATURDAY,
                    DAY_SUNDAY
            };

            for (int day: weekendDays) {
                if (!isSet(day)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Requires every bit of day to be set, so isSet(WEEKENDS) on mask 2 is false, and isSet(0)
         * is always true.
         */
        public boolean isSet(final int day) {
            return (pattern & day) == day;
        }

        /**
         * Any nonzero bit counts, including bits outside the seven day flags.
         */
        public boolean anySet() {
            return pattern != 0;
        }

        public int getPattern() {
            return pattern;
        }

        // Maps a java.util.Calendar day-of-week value to its bit in the day pattern, or -1 if unknown.
        public static int mapCalendarDay(int day) {
            switch (day) {
                case Calendar.MONDAY:
                    return DAY_MONDAY;
                case Calendar.TUESDAY:
                    return DAY_TUESDAY;
                case Calendar.WEDNESDAY:
                    return DAY_WEDNESDAY;
                case Calendar.THURSDAY:
                    return DAY_THURSDAY;
                case Calendar.FRIDAY:
                    return DAY_FRIDAY;
                case Calendar.SATURDAY:
                    return DAY_SATURDAY;
                case Calendar.SUNDAY:
                    return DAY_SUNDAY;
            }
            // Reached for any value other than Calendar's seven day-of-week constants.
            return -1;
        }

    }

}
