/*
 * Shows the wake-up schedules held in the SDK cache as a list, and turns each list action into an
 * SDK schedule update: time, enable, repeat, repeat days, fade length, lights and delete. Between
 * onResume and onPause, every cache update runs updateSchedules(). That method loads the schedules
 * on a new thread, diffs them on the main thread against the static list backing the adapter,
 * replaces the list's contents and dispatches the changes. Action handlers never change the list
 * themselves; they only call the SDK. Light editing is split over two calls:
 * onLightSelectionClicked stores editingScheduleId before it opens the picker, and
 * onActivityResult reads that id back.
 */
package com.fenmetro.huepower.fragments.schedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.util.DiffUtil;
import android.support.v7.util.ListUpdateCallback;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.fenmetro.huepower.HUEApplication;
import com.fenmetro.huepower.R;
import com.fenmetro.huepower.activities.LightSelectorActivity;
import com.fenmetro.huepower.adapters.WakeUpAdapter;
import com.fenmetro.huepower.interfaces.ScheduleActionListener;
import com.fenmetro.huepower.utils.diffcallbacks.WakeUpDiffCallback;
import com.fenmetro.huesdk.HueSDK;
import com.fenmetro.huesdk.cache.CacheUpdateListener;
import com.fenmetro.huesdk.data.schedule.ScheduleBridgeConnectionData;
import com.fenmetro.huesdk.data.schedule.ScheduleData;
import com.fenmetro.huesdk.data.schedule.ScheduleLightData;
import com.fenmetro.huesdk.data.schedule.ScheduleUpdateData;
import com.fenmetro.huesdk.utils.MemCacheMissingException;
import com.fenmetro.huesdk.utils.TimePattern;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class WakeUpFragment extends Fragment {
    private static final int SELECT_LIGHTS_REQUEST = 42;
    /**
     * Static, so every instance of this fragment shares one list and its contents outlive a single
     * instance; the adapter is built on this same list, so updateSchedules must change it in place
     * rather than replace it.
     */
    private static final List<ScheduleData> schedules = new ArrayList<>();
    @BindView(R.id.scheduleList) RecyclerView scheduleList;
    private WakeUpAdapter wakeUpAdapter;
    private HueSDK sdk = HUEApplication.getInstance().getSdk();
    /**
     * Registered only while resumed, so cache updates that arrive while paused are not shown until
     * onResume fetches again.
     */
    private CacheUpdateListener cacheUpdateListener = new CacheUpdateListener() {
        @Override public void onCacheUpdated() {
            updateSchedules();
        }
    };
    /**
     * Set just before the light picker opens and read when its result comes back, because the
     * result holds only the light ids and not the schedule.
     */
    private String editingScheduleId;

    public static WakeUpFragment newInstance() {
        return new WakeUpFragment();
    }

    @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wake_up, container, false);
        ButterKnife.bind(this, view);
        wakeUpAdapter = new WakeUpAdapter(scheduleList, schedules);
        wakeUpAdapter.setActionListener(scheduleActionListener);
        scheduleList.setLayoutManager(new LinearLayoutManager(scheduleList.getContext()));
        scheduleList.setAdapter(wakeUpAdapter);
        ((SimpleItemAnimator) scheduleList.getItemAnimator()).setSupportsChangeAnimations(false);
        return view;
    }

    @Override public void onResume() {
        super.onResume();
        sdk.addCacheUpdateListener(cacheUpdateListener);
        // Fetches at once to catch any cache updates missed while the listener was removed.
        updateSchedules();
    }

    @Override public void onPause() {
        super.onPause();
        sdk.removeCacheUpdateListener(cacheUpdateListener);
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SELECT_LIGHTS_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    // This key must match the extra the picker returns; data is read only for
                    // RESULT_OK, so a cancelled pick leaves the schedule's lights unchanged.
                    ArrayList<String> updatedLights = data.getStringArrayListExtra("selected_lights");
                    sdk.setScheduleLights(editingScheduleId, updatedLights);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void updateSchedules() {
        // The load runs on a new thread, and results come back on the main thread because the
        // shared list and the adapter may only be touched there.
        sdk.getCacheManager().getSchedules()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<ScheduleData>>() {
                    @Override public void call(List<ScheduleData> updatedSchedules) {
                        // The diff must be computed while the list still holds the old items, and
                        // the dispatch must come after the list is refilled, so the adapter
                        // rebinds against the new contents.
                        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new WakeUpDiffCallback(schedules, updatedSchedules));
                        schedules.clear();
                        schedules.addAll(updatedSchedules);
                        diffResult.dispatchUpdatesTo((ListUpdateCallback) wakeUpAdapter);
                    }
                });
    }


    private ScheduleActionListener scheduleActionListener = new ScheduleActionListener() {
        // The picker shows the wake time, which is the start time plus the fade. For example, a
        // start of 06:30 with a 15 minute fade shows 06:45. ScheduleTimeChangedListener subtracts
        // the fade again.
        @Override public void onTimeClicked(ScheduleData schedule) {
            ScheduleTimeChangedListener listener = new ScheduleTimeChangedListener(sdk, schedule);
            int fadeMinutes = schedule.getFadeMinutes();
            Calendar startTime = schedule.getTimePattern().getStartTime();
            // A fade under one minute leaves the start time as the shown time.
            if (fadeMinutes >= 1) {
                startTime.add(Calendar.MINUTE, fadeMinutes);
            }
            int hour = startTime.get(Calendar.HOUR_OF_DAY);
            int minute = startTime.get(Calendar.MINUTE);
            boolean is24HourFormat = DateFormat.is24HourFormat(getActivity());
            new TimePickerDialog(getActivity(), listener, hour, minute, is24HourFormat).show();
        }

        @Override public void onEnableChanged(ScheduleData schedule, boolean enabled) {
            try {
                // If the schedule is missing from the memory cache, the exception is swallowed and
                // the toggle changes nothing.
                ScheduleUpdateData.build().setEnabled(enabled).runForSchedule(schedule.getId());
            } catch (MemCacheMissingException e) {
                // Ignoring this thing since we are in toggle listener
            }
        }

        @Override public void onRepeatChanged(ScheduleData schedule, boolean isRepeating) {
            // Works on a clone, so the schedule's own pattern stays as it is and only the updated
            // copy goes to the SDK.
            TimePattern timePattern = schedule.getTimePattern().clone();
            if (isRepeating) {
                timePattern.setDayPattern(124);
                timePattern.setPatternType(TimePattern.PatternType.RecurringTime);
            } else {
                // When repeat is turned off, this builds the next occurrence of the pattern's hour
                // and minute (fields 4 and 5). That is today if the time is still ahead, otherwise
                // tomorrow. For example, a pattern of 07:00 seen at 08:00 gives tomorrow at 07:00.
                Calendar zone = Calendar.getInstance();
                zone.set(Calendar.HOUR_OF_DAY, timePattern.get(4));
                zone.set(Calendar.MINUTE, timePattern.get(5));
                if (zone.before(Calendar.getInstance())) {
                    // Adding to DAY_OF_WEEK moves the date forward one day and rolls the month and
                    // year when needed.
                    zone.add(Calendar.DAY_OF_WEEK, 1);
                }

                // Calendar months run from zero, so the +1 gives months 1 to 12.
                timePattern.setDate(zone.get(Calendar.YEAR), zone.get(Calendar.MONTH) + 1, zone.get(Calendar.DAY_OF_MONTH));
                timePattern.setPatternType(TimePattern.PatternType.AbsoluteTime);
            }
            try {
                ScheduleUpdateData.build().setTimePattern(timePattern).runForSchedule(schedule.getId());
            } catch (MemCacheMissingException e) {
                // Ignoring this thing since we are in toggle listener
            }
        }

        @Override public void onRepeatDaySelected(ScheduleData schedule, int day) {
            TimePattern timePattern = schedule.getTimePattern().clone();
            TimePattern.DayPattern dayPattern = timePattern.getDayPattern();
            // Toggles the tapped day in the clone's day pattern.
            dayPattern.invertDay(day);

            // If the last set day was just cleared, the schedule falls back to a one-time alarm at
            // its next occurrence, the same as turning repeat off.
            if (dayPattern.anySet()) { // There is at least 1 day set
                timePattern.setPatternType(TimePattern.PatternType.RecurringTime);
            } else {
                Calendar zone = Calendar.getInstance();
                zone.set(Calendar.HOUR_OF_DAY, timePattern.get(4));
                zone.set(Calendar.MINUTE, timePattern.get(5));
                if (zone.before(Calendar.getInstance())) {
                    zone.add(Calendar.DAY_OF_WEEK, 1);
                }

                timePattern.setDate(zone.get(Calendar.YEAR), zone.get(Calendar.MONTH) + 1, zone.get(Calendar.DAY_OF_MONTH));
                timePattern.setPatternType(TimePattern.PatternType.AbsoluteTime);
            }
            // The day pattern is written back in both branches, so an empty pattern is stored next
            // to the absolute time.
            timePattern.setDayPattern(dayPattern.getPattern());

            try {
                ScheduleUpdateData.build().setTimePattern(timePattern).runForSchedule(schedule.getId());
            } catch (MemCacheMissingException e) {
                // Ignoring this thing since we are in toggle listener
            }
        }

        @Override public void onGraduallyClicked(final ScheduleData schedule) {
            // The duration is divided by 600 to get minutes, for example 9000 gives 15; any
            // remainder is dropped.
            int fadeMinutes = schedule.getFadeDuration() / 600; // Convert to number of minutes

            final int[] durationOptions = new int[]{5, 10, 15, 30};
            String[] options = new String[durationOptions.length + 1];
            options[0] = getString(R.string.wake_up_transition_off);
            int selected = 0;
            for (int i = 0; i < durationOptions.length; i++) {
                int duration = durationOptions[i];
                options[(i + 1)] = getString(R.string.wake_up_transition_on, duration);
                // Preselects the first option at or above the current fade, so a fade of 12
                // selects the 15 minute option at index 3. A fade of 0, or one above 30, stays on
                // "off" at index 0.
                if (fadeMinutes > 0 && selected == 0 && duration >= fadeMinutes) {
                    selected = i + 1;
                }
            }
            // The anonymous click listener can capture only final locals, so this holder keeps the
            // latest radio choice until OK is pressed.
            final AtomicInteger selection = new AtomicInteger(selected);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.wake_up_gradual_dialog_title);
            builder.setSingleChoiceItems(options, selected, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    selection.set(which);
                }
            });
            builder.setNegativeButton(R.string.cancel, null);

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    int selectedIndex = selection.get();
                    // Index 0 means no fade and sends 0. Other indexes are shifted by one into
                    // durationOptions, so index 2 sends 10 minutes.
                    int duration = selectedIndex == 0 ? 0 : durationOptions[(selectedIndex - 1)];

                    sdk.setScheduleTransitionTime(schedule.getId(), duration);

                    dialog.dismiss();
                }
            });
            builder.show();
        }

        @Override public void onLightSelectionClicked(ScheduleData schedule) {
            sdk.applySchedule(schedule.getId());

            List<String> lightUniqueIds = new ArrayList<>();
            // Collects the light ids from every bridge connection so the picker opens with the
            // schedule's current lights already selected.
            for (ScheduleBridgeConnectionData bridgeConnection : schedule.getBridgeConnections()) {
                List<String> lightUniqueIdsForBridge = new ArrayList<>();
                for (ScheduleLightData lightData : bridgeConnection.getLights()) {
                    lightUniqueIdsForBridge.add(lightData.getUniqueId());
                }
                lightUniqueIds.addAll(lightUniqueIdsForBridge);
            }

            editingScheduleId = schedule.getId();
            Intent lightSelector = new Intent(getActivity(), LightSelectorActivity.class);
            lightSelector.putStringArrayListExtra("default_selected_lights", new ArrayList<>(lightUniqueIds));
            lightSelector.putExtra("pick_type", 3);
            lightSelector.putExtra("show_light_controls", true);
            startActivityForResult(lightSelector, SELECT_LIGHTS_REQUEST);
        }

        @Override public void onDelete(ScheduleData schedule) {
            sdk.deleteSchedule(schedule.getId());
        }
    };

    /**
     * Static, so it holds only the SDK and the schedule and keeps no reference to the fragment.
     */
    private static class ScheduleTimeChangedListener implements TimePickerDialog.OnTimeSetListener {
        private final HueSDK sdk;
        private final ScheduleData schedule;

        private ScheduleTimeChangedListener(HueSDK sdk, ScheduleData schedule) {
            this.sdk = sdk;
            this.schedule = schedule;
        }

        /**
         * Reverses onTimeClicked by subtracting the fade from the picked time, so 06:45 with a 15
         * minute fade stores a start of 06:30. Only the hour and minute are kept, so 00:10 minus
         * 15 becomes 23:55 with no change to the date, and seconds are set to 0.
         */
        @Override public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            Calendar timePicked = Calendar.getInstance();
            int fadeMinutes = schedule.getFadeMinutes();

            timePicked.set(Calendar.HOUR_OF_DAY, hourOfDay);
            timePicked.set(Calendar.MINUTE, minute);

            if (fadeMinutes >= 1) {
                timePicked.add(Calendar.MINUTE, -fadeMinutes);
            }

            TimePattern pattern = schedule.getTimePattern().clone();
            pattern.setTime(
                    timePicked.get(Calendar.HOUR_OF_DAY),
                    timePicked.get(Calendar.MINUTE),
                    0
            );
            try {
                ScheduleUpdateData.build().setTimePattern(pattern).runForSchedule(schedule.getId());
            } catch (MemCacheMissingException e) {
                // Schedule missing from the cache, nothing to update
            }
        }
    }
}
