package com.fenmetro.huepower.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.fenmetro.huepower.fragments.toplevel.BaseFragment;
import com.fenmetro.huepower.fragments.toplevel.GroupsFragment;
import com.fenmetro.huepower.fragments.toplevel.LightsFragment;
import com.fenmetro.huepower.fragments.toplevel.SchedulesFragment;
import com.fenmetro.huepower.fragments.toplevel.SettingsFragment;
import com.fenmetro.huepower.fragments.toplevel.SnapshotsFragment;
import com.fenmetro.huepower.interfaces.SnapshotActionListener;
import com.fenmetro.huepower.interfaces.groups.GroupActionListener;
import com.fenmetro.huepower.interfaces.lights.LightActionListener;

import java.util.ArrayList;

/**
 * Builds all five top-level pages once, in tab order: lights, groups, snapshots, schedules,
 * settings. getItem returns these same instances and never creates new ones.
 */
public class HUEPagerAdapter extends FragmentPagerAdapter {

    /**
     * Array of fragments, indices
     * correspond to order in UI
     */
    private ArrayList<BaseFragment> fragments = new ArrayList<>();

    /**
     * Reference to the current fragment that is active
     */
    private BaseFragment currentFragment;

    /**
     * Constructor
     *
     * @param fm               FragmentManager
     * @param listener         Listener for the lights fragment
     * @param groupsListener   Listener for the groups fragment
     * @param snapshotListener Listener for the snapshots fragment
     */
    public HUEPagerAdapter(final FragmentManager fm, final LightActionListener listener,
                           final GroupActionListener groupsListener, final SnapshotActionListener snapshotListener) {
        super(fm);
        fragments.clear();
        // Pages that the FragmentManager restores after a recreate are shown in place of the ones
        // built below, so they get the listeners too, before their views are built.
        for (Fragment restored : fm.getFragments()) {
            if (restored instanceof LightsFragment) {
                ((LightsFragment) restored).setLightsListener(listener);
            } else if (restored instanceof GroupsFragment) {
                ((GroupsFragment) restored).setGroupsListener(groupsListener);
            } else if (restored instanceof SnapshotsFragment) {
                ((SnapshotsFragment) restored).setSnapshotsListener(snapshotListener);
            }
        }

        // Lights Fragment
        LightsFragment lightsFragment = new LightsFragment();
        Bundle lightsBundle = new Bundle();
        // Only the first three pages get arguments, with fragment_type 1 to 3. Schedules and
        // settings are created without a bundle.
        lightsBundle.putInt("fragment_type", 1);
        lightsBundle.putBoolean("group_check", false);
        lightsFragment.setArguments(lightsBundle);
        lightsFragment.setLightsListener(listener);
        fragments.add(lightsFragment);

        // Groups Fragment
        GroupsFragment groupsFragment = new GroupsFragment();
        Bundle groupsBundle = new Bundle();
        groupsBundle.putInt("fragment_type", 2);
        groupsFragment.setArguments(groupsBundle);
        groupsFragment.setGroupsListener(groupsListener);
        fragments.add(groupsFragment);

        // Snapshots Fragment
        SnapshotsFragment snapshotsFragment = new SnapshotsFragment();
        Bundle snapshotBundle = new Bundle();
        snapshotBundle.putInt("fragment_type", 3);
        snapshotsFragment.setArguments(snapshotBundle);
        snapshotsFragment.setSnapshotsListener(snapshotListener);
        fragments.add(snapshotsFragment);

        // Schedules Fragment
        SchedulesFragment schedulesFragment = new SchedulesFragment();
        fragments.add(schedulesFragment);

        // Settings Fragment
        SettingsFragment settingsFragment = new SettingsFragment();
        fragments.add(settingsFragment);
    }

    @Override
    public BaseFragment getItem(final int position) {
        // The position must be 0 to 4, the index into the fragment list.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    public BaseFragment getCurrentFragment() {
        return currentFragment;
    }

    @Override
    public void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
        // The current page is replaced only when it changes. The cast holds because getItem hands
        // out only BaseFragment instances.
        if (getCurrentFragment() != object) {
            currentFragment = ((BaseFragment) object);
        }

        super.setPrimaryItem(container, position, object);
    }
}
