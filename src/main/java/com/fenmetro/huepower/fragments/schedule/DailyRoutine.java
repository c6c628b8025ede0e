/*
 * Shows a list of daily routines in a RecyclerView and refreshes it whenever the SDK reports a
 * cache update while the fragment is resumed. onCreateView binds the view and hands the adapter
 * the shared `routines` list; onResume registers the cache listener and triggers a refresh, and
 * onPause removes it. updateRoutines fetches from the cache manager on a new thread and handles
 * the result on the main thread. There it diffs the old list against the new one, replaces the
 * shared list's contents in place and dispatches the diff to the adapter.
 */
package com.fenmetro.huepower.fragments.schedule;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.util.DiffUtil;
import android.support.v7.util.ListUpdateCallback;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.fenmetro.huepower.HUEApplication;
import com.fenmetro.huepower.R;
import com.fenmetro.huepower.adapters.RoutineAdapter;
import com.fenmetro.huepower.utils.diffcallbacks.RoutineDiffCallback;
import com.fenmetro.huesdk.HueSDK;
import com.fenmetro.huesdk.cache.CacheUpdateListener;
import com.fenmetro.huesdk.data.schedule.Routine;
import com.fenmetro.huesdk.utils.TimePattern;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class DailyRoutine extends Fragment {

    @BindView(R.id.routineList)
    RecyclerView routineList;
    private RoutineAdapter routineAdapter;
    private HueSDK sdk = HUEApplication.getInstance().getSdk();

    /**
     * Mutated in place and never reassigned, because this same instance is passed to the adapter
     * in onCreateView and is the old side of each diff.
     */
    private final List<Routine> routines = new ArrayList<>();

    /**
     * Kept in a field so that onPause can remove the exact instance that onResume added.
     */
    private CacheUpdateListener cacheUpdateListener = new CacheUpdateListener() {
        @Override
        public void onCacheUpdated() {
            updateRoutines();
        }
    };

    public static DailyRoutine newInstance() {
        return new DailyRoutine();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.daily_routine, container, false);
        ButterKnife.bind(this, view);

        routineAdapter = new RoutineAdapter(routineList, routines);
        routineList.setLayoutManager(new LinearLayoutManager(routineList.getContext()));
        routineList.setAdapter(routineAdapter);
        ((SimpleItemAnimator) routineList.getItemAnimator()).setSupportsChangeAnimations(false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        sdk.addCacheUpdateListener(cacheUpdateListener);
        // Refreshes at once on resume rather than waiting for the next cache update, which may
        // never come.
        updateRoutines();
    }

    @Override
    public void onPause() {
        super.onPause();
        sdk.removeCacheUpdateListener(cacheUpdateListener);
    }

    private void updateRoutines() {
        sdk.getCacheManager().getRoutines()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<Routine>>() {
                    @Override
                    public void call(List<Routine> routines1) {
                        // The cached routines are ignored; generated test data is shown instead
                        List<Routine> routines = generateTestData();
                        // calculateDiff runs synchronously, so the comparison is complete before
                        // the clear below replaces the old contents.
                        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new RoutineDiffCallback(DailyRoutine.this.routines, routines));
                        DailyRoutine.this.routines.clear();
                        DailyRoutine.this.routines.addAll(routines);
                        // The cast selects the ListUpdateCallback overload of dispatchUpdatesTo,
                        // so RoutineAdapter must implement that interface or this throws
                        // ClassCastException.
                        diffResult.dispatchUpdatesTo((ListUpdateCallback) routineAdapter);
                    }
                });
    }

    // Builds placeholder routines for display
    private List<Routine> generateTestData() {
        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 3);
        now.set(Calendar.MINUTE, 30);

        Calendar is6 = Calendar.getInstance();
        is6.set(Calendar.HOUR_OF_DAY, 18);
        is6.set(Calendar.MINUTE, 30);

        TimePattern timePattern1 = TimePattern.builder()
                .setDayPattern(new TimePattern.DayPattern()
                .addWeekdays()
                .getPattern())
                .setTime(0, 30, 0)
                .setPatternType(TimePattern.PatternType.RecurringTime);

        TimePattern timePattern2 = TimePattern.builder()
                .setDayPattern(new TimePattern.DayPattern()
                        .addWeekdays()
                        .getPattern())
                .setTime(3, 30, 0)
                .setPatternType(TimePattern.PatternType.RecurringTime);

        TimePattern timePattern3 = TimePattern.builder()
                .setDayPattern(new TimePattern.DayPattern()
                        .addWeekends()
                        .getPattern())
                .setTime(8, 30, 0)
                .setPatternType(TimePattern.PatternType.RecurringTime);

        // New Routine objects are built on every call, in the fixed order a1 then a2.
        List<Routine> actions = new ArrayList<>();

        // Only a1 gets a second pattern and nonzero numeric values (1800 and 1800); a2 passes null
        // and zeros.
        Routine a1 = new Routine("asd", timePattern1, timePattern2, true, 1800, 1800, new ArrayList<>());
        Routine a2 = new Routine("asd2", timePattern3, null, false, 0, 0, new ArrayList<>());

        actions.add(a1);
        actions.add(a2);

        return actions;
    }

}
