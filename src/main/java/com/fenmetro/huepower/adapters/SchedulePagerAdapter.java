/*
 * Supplies the schedule pages to a ViewPager through FragmentPagerAdapter, with tab titles read
 * from string resources. The page count is the number of titles. Adding a page therefore needs
 * both a title in initTitle and a matching case in getItem.
 */
package com.fenmetro.huepower.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.fenmetro.huepower.R;
import com.fenmetro.huepower.fragments.schedule.DailyRoutine;
import com.fenmetro.huepower.fragments.schedule.SleepFragment;
import com.fenmetro.huepower.fragments.schedule.WakeUpFragment;

import java.util.ArrayList;
import java.util.List;

public class SchedulePagerAdapter extends FragmentPagerAdapter {

    private Context context;
    private List<String> titles;

    public SchedulePagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
        titles = new ArrayList<>();
        initTitle();
    }

    /**
     * Title order must match the getItem cases: index 0 is wake up and index 1 is sleep.
     */
    private void initTitle() {
        titles.add(context.getResources().getString(R.string.wake_up));
        titles.add(context.getResources().getString(R.string.sleep));
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when it has no fragment for the position yet, so
        // each call builds a new instance.
        switch (position){
            case 0:
                return WakeUpFragment.newInstance();
            case 1:
                return SleepFragment.newInstance();
            case 2:
                return DailyRoutine.newInstance();
            default:
                return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
