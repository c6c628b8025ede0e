/*
 * Binds four schedules into wake-up rows with the clock in 12-hour mode and compares each row's
 * time, AM/PM, day summary, fade label and repeat box with a table. The schedule helper builds a
 * one-light schedule from a time-pattern string and an optional fade, so each row is checked from
 * its pattern alone.
 */
package com.fenmetro.huepower.adapters.viewholders;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;

import com.fenmetro.huepower.R;
import com.fenmetro.huepower.adapters.WakeUpAdapter;
import com.fenmetro.huesdk.data.schedule.ScheduleData;
import com.fenmetro.huesdk.data.schedule.ScheduleLightData;
import com.fenmetro.huesdk.utils.TimePattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WakeUpViewHolderTest {

    @Test
    public void aRowShowsWhenTheFadeEndsOnA12HourClockAndWhichDaysItRings() {
        // Set before binding so the rows use the 12-hour format the expected table assumes.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.TIME_12_24, "12");
        List<ScheduleData> schedules = new ArrayList<>();
        schedules.add(schedule("W127/T12:30:00", 0));
        schedules.add(schedule("W003/T00:30:00", 0));
        schedules.add(schedule("W065/T06:50:00", 10));
        schedules.add(schedule("2027-02-28T06:30:00", 0));
        // In the table the day bits add up to the pattern: 127 is every day, 3 is the weekend, and
        // 65 = 64 + 1 is Sun and Mon. The third row starts at 06:50 with a 10-minute fade and
        // shows 7:00, so a row shows when the fade ends. The dated pattern has no days and its
        // repeat box is off.
        String[][] expected = {
                {"12:30", "PM", "Every day", "No fade", "true"},
                {"12:30", "AM", "Weekends", "No fade", "true"},
                {"7:00", "AM", "Sun, Mon", "10 min fade", "true"},
                {"6:30", "AM", "", "No fade", "false"}};

        RecyclerView list = new RecyclerView(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        WakeUpAdapter adapter = new WakeUpAdapter(list, schedules);
        for (int i = 0; i < schedules.size(); i++) {
            WakeUpViewHolder row = adapter.onCreateViewHolder(list, 0);
            adapter.onBindViewHolder(row, i);
            assertEquals(expected[i][0], row.time.getText().toString());
            assertEquals(expected[i][1], row.timeAmPm.getText().toString());
            assertEquals(expected[i][2], row.shortDays.getText().toString());
            assertEquals(expected[i][3], row.gradual.getText().toString());
            assertEquals(expected[i][4], String.valueOf(row.repeat.isChecked()));
        }
    }

    private static ScheduleData schedule(String pattern, int fadeMinutes) {
        ScheduleData schedule = new ScheduleData();
        schedule.setTimePattern(TimePattern.parsePattern(pattern));
        ScheduleLightData light = new ScheduleLightData();
        light.setUniqueId("light");
        if (fadeMinutes > 0) {
            // Transition time counts 600 per minute, that is tenths of a second, so 10 minutes is
            // 6000. Zero minutes leaves it unset, which the rows show as "No fade".
            light.setTransitionTime(fadeMinutes * 600);
        }
        schedule.addLight(light, "bridge");
        return schedule;
    }
}
