/*
 * Hosts a tabbed ViewPager of schedule pages and routes the activity's floating button to the
 * current page. On page 0 the button opens a time picker, and the chosen time creates a weekday
 * schedule for the all-lights group. On page 2 it opens routine creation, and on page 1 the button
 * is hidden. The cache refresh hooks from the base class are all left empty.
 */
package com.fenmetro.huepower.fragments.toplevel;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TimePicker;

import com.fenmetro.huepower.R;
import com.fenmetro.huepower.activities.CreateRoutineActivity;
import com.fenmetro.huepower.activities.MainActivity;
import com.fenmetro.huepower.adapters.SchedulePagerAdapter;
import com.fenmetro.huesdk.data.group.BaseGroup;
import com.fenmetro.huesdk.data.light.LightData;
import com.fenmetro.huesdk.data.schedule.ScheduleBuilder;
import com.fenmetro.huesdk.data.snapshot.SnapshotData;
import com.fenmetro.huesdk.utils.MemCacheMissingException;
import com.fenmetro.huesdk.utils.TimePattern;

import java.util.List;

public class SchedulesFragment extends BaseFragment {

    private ViewPager schedulePager;

    /**
     * Builds a schedule at the picked hour and minute, repeating on weekdays, for the all-lights
     * group taken from cache. A MemCacheMissingException from the chain is caught, and nothing
     * further happens.
     */
    private final TimePickerDialog.OnTimeSetListener scheduleTimeListener =
            new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                    try {
                        ScheduleBuilder.start().setTime(hourOfDay, minute)
                                .setDayPattern(new TimePattern.DayPattern()
                                        .addWeekdays())
                                .createForGroup(hueSDK.getCacheManager().getAllLightsGroup());
                    } catch (MemCacheMissingException mcme) {

                    }
                }
            };

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_schedules;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        schedulePager = (ViewPager) view.findViewById(R.id.schedule_pager);
        final TabLayout tabLayout = (TabLayout) view.findViewById(R.id.schedule_tablayout);

        // The pager adapter uses the activity's fragment manager, so its page fragments are owned
        // by the activity.
        final SchedulePagerAdapter scheduleAdapter = new SchedulePagerAdapter(getActivity().getSupportFragmentManager(),
                getActivity());
        schedulePager.setAdapter(scheduleAdapter);
        tabLayout.setupWithViewPager(schedulePager);
        // Keeps the tab strip's indicator in step while the pager scrolls.
        schedulePager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        schedulePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                final FragmentActivity activity = getActivity();
                if (activity instanceof MainActivity) {
                    final MainActivity mainActivity = (MainActivity) activity;
                    // Page 1 has no create action in onFABClick, so the button is hidden there and
                    // shown on the other pages.
                    if (position == 1) {
                        mainActivity.hideFAB();
                    } else {
                        mainActivity.showFAB();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public void onFABClick() {
        final int pageId = schedulePager.getCurrentItem();
        // Page 1 falls to the default and does nothing. Any other index does the same.
        switch (pageId) {
            case 0:
                createSchedule();
                break;
            case 2:
                createRoutine();
                break;
            default:
                // Nothing to be done
        }
    }

    private void createSchedule() {
        // The picker opens at 8:00 and follows the device's 12 or 24 hour setting.
        final boolean is24bFormat = DateFormat.is24HourFormat(getActivity());
        new TimePickerDialog(getActivity(), scheduleTimeListener, 8, 0,
                is24bFormat).show();
    }

    private void createRoutine() {
        Intent intent = new Intent(getActivity(), CreateRoutineActivity.class);
        startActivity(intent);
    }

    @Override
    protected void refreshLights(List<LightData> newLightsList) {

    }

    @Override
    protected void refreshGroups(List<BaseGroup> newGroupsList) {

    }

    @Override
    protected void refreshSnapshots(List<SnapshotData> newSnapshotsList) {

    }

    @Override
    protected void refreshAllLightsGroupData(BaseGroup allLightsGroup) {

    }

    @Override
    protected void handleCacheUpdate(boolean updateAll) {

    }

    @Override
    protected void initAdapter() {

    }
}
