/*
 * Shows the available groups from the SDK cache in a list that supports dragging. Each cache
 * update, and the initial one from onCreate, runs loadData. loadData fetches the groups on a new
 * thread and then diffs and dispatches them to the adapter on the main thread. While the adapter
 * reports a drag, the cache listener is removed so updates cannot reshuffle the list, and it is
 * added back when the drag ends. The adapter is built only after setGroupsListener has supplied an
 * action listener.
 */
package com.fenmetro.huepower.fragments.toplevel;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenmetro.huepower.R;
import com.fenmetro.huepower.activities.MainActivity;
import com.fenmetro.huepower.adapters.GroupsAdapter;
import com.fenmetro.huepower.interfaces.groups.GroupActionListener;
import com.fenmetro.huepower.interfaces.groups.GroupRefreshListener;
import com.fenmetro.huepower.utils.diffcallbacks.SimpleGroupDiffCallback;
import com.fenmetro.huepower.view.ListItemTouchHelperCallback;
import com.fenmetro.huesdk.data.group.BaseGroup;
import com.fenmetro.huesdk.data.light.LightData;
import com.fenmetro.huesdk.data.snapshot.SnapshotData;
import com.fenmetro.huesdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class GroupsFragment extends BaseFragment {

    private static final Logger logger = Logger.create(GroupsFragment.class);

    private RecyclerView groupsRecycler;
    private GroupsAdapter adapter;
    private GroupActionListener listener;
    private List<BaseGroup> groups = new ArrayList<>();
    private GroupRefreshListener refreshListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built after super.onCreate and before onCreateView, so the refresh listener exists by
        // the time initAdapter runs.
        initRefreshListener();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The base call inflates mView and calls initAdapter while groupsRecycler is still null,
        // so that call can only build the adapter. The call below builds it again and attaches it.
        super.onCreateView(inflater, container, savedInstanceState);
        root = (CoordinatorLayout) mView.findViewById(R.id.root);
        groupsRecycler = (RecyclerView) mView.findViewById(R.id.groupsRecycle);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        groupsRecycler.setLayoutManager(layoutManager);
        ((SimpleItemAnimator)groupsRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        initAdapter();

        // Drag and swipe gestures are handled by a callback bound to the current adapter, so this
        // must come after initAdapter.
        ListItemTouchHelperCallback callback = new ListItemTouchHelperCallback(adapter);
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(groupsRecycler);

        return mView;
    }

    /**
     * Must be called before onCreateView, otherwise initAdapter builds no adapter.
     */
    public void setGroupsListener(GroupActionListener listener) {
        this.listener = listener;
    }

    private void initRefreshListener(){
        refreshListener = new GroupRefreshListener() {
            @Override
            public void isDragMode(boolean isDrag) {
                if(isDrag) {
                    // Removing the listener during a drag stops cache updates from diffing the
                    // list under the user's finger.
                    hueSDK.removeCacheUpdateListener(cacheUpdateListener);
                    logger.debug("S cache remove refreshListener");
                }else{
                    hueSDK.addCacheUpdateListener(cacheUpdateListener);
                    logger.debug("S cache add refreshListener");
                }
            }

            @Override
            public void onTracking(boolean isDrag) {

            }
        };
    }

    protected void initAdapter(){
        // groups is always non-null here, so creation hinges on the action listener and the
        // refresh listener.
        if(groups != null && listener != null && refreshListener != null) {
            adapter = new GroupsAdapter(groups, listener, refreshListener);
            adapter.setFragmentReference(this);
        }

        if(adapter != null && groupsRecycler != null) {
            groupsRecycler.setAdapter(adapter);
        }
    }

    @Override
    protected void refreshGroups(List<BaseGroup> groups) {
        // Diffed before the list is refilled. The adapter was built on this same list, so it is
        // changed in place and the adapter reads the new contents when the dispatch arrives.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new SimpleGroupDiffCallback(this.groups, groups));

        this.groups.clear();
        this.groups.addAll(groups);

        // Without an adapter, the list is still updated but no changes are dispatched.
        if(adapter != null){
            diffResult.dispatchUpdatesTo(adapter);
        }

        // When every item fits on screen, the host's bottom navigation is asked to restore itself;
        // this requires the host to be MainActivity.
        if (!isRecyclerScrollable(groupsRecycler)
                && getActivity() != null
                && ((MainActivity) getActivity()).getBottomNavigation() != null) {

            ((MainActivity) getActivity()).getBottomNavigation().restoreBottomNavigation(true);
        }
    }

    @Override
    protected void handleCacheUpdate(boolean initialCheck) {
        // initialCheck is ignored, so the first load and later updates take the same path.
        loadData();
    }

    @Override
    protected void refreshLights(List<LightData> lights) {

    }

    @Override
    protected void refreshSnapshots(List<SnapshotData> snapshots) {

    }

    private void loadData() {

        // Fetched on a new thread and delivered on the main thread, where the list and the adapter
        // are changed.
        hueSDK.getCacheManager().getAvailableGroups()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<BaseGroup>>() {
                    @Override
                    public void call(List<BaseGroup> groups) {
                        refreshGroups(groups);
                    }
                });
    }

    protected int getLayoutId(){
        return R.layout.fragment_groups;
    }

    @Override
    protected void refreshAllLightsGroupData(BaseGroup group) {

    }
}
