/*
 * Checks TimePattern against the bridge's time strings: absolute, weekly with a day mask,
 * relative, and recurring, each with and without an A suffix. Every string must print back
 * unchanged through asPatternString. A few parsed fields, and the start time of an absolute date,
 * are then read back.
 */
package com.fenmetro.huesdk.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;

public class TimePatternTest {

    @Test
    public void everyBridgeTimeFormatReadsBackAsWritten() {
        String[] patterns = {"2027-02-28T06:30:00", "2027-02-28T06:30:00A00:15:00", "W124/T06:30:00",
                "W003/T23:59:59A01:00:00", "PT01:02:05", "PT00:05:00A00:01:00", "R/PT00:10:00", "R05/PT00:10:00",
                "R/PT00:10:00A00:00:30", "R12/PT00:10:00A00:00:30"};
        for (String pattern : patterns) {
            assertEquals(pattern, TimePattern.parsePattern(pattern).asPatternString());
        }
        TimePattern weekdays = TimePattern.parsePattern("W124/T06:30:00");
        // W124 is expected to parse as the WEEKDAYS day pattern, with 06:30 as the start hour and
        // minute.
        assertEquals(TimePattern.DayPattern.WEEKDAYS, weekdays.getDayPattern().getPattern());
        assertEquals(6, weekdays.get(TimePattern.START_HOUR));
        assertEquals(30, weekdays.get(TimePattern.START_MINUTE));
        // The count after R is read as the number 5, while asPatternString still prints it back as
        // R05 in the loop above.
        assertEquals(5, TimePattern.parsePattern("R05/PT00:10:00").get(TimePattern.RECURRENCE_COUNT));
    }

    @Test
    public void aOneOffStartsOnItsOwnDate() {
        Calendar start = TimePattern.parsePattern("2027-02-28T06:30:00").getStartTime();
        assertEquals(2027, start.get(Calendar.YEAR));
        assertEquals(Calendar.FEBRUARY, start.get(Calendar.MONTH));
        assertEquals(28, start.get(Calendar.DAY_OF_MONTH));
        assertEquals(6, start.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, start.get(Calendar.MINUTE));
    }
}
