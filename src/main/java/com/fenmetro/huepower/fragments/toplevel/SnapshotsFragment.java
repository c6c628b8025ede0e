/*
 * Shows the cached snapshots in a draggable RecyclerView, with a placeholder screen that opens
 * SnapshotCreateActivity when the list is empty. Each cache update triggers loadData, which
 * fetches snapshots and lights from the SDK cache on background threads and returns both on the
 * main thread. Snapshots are diffed into the shared list, and lights are handed to the adapter.
 * While the adapter reports a drag or tracking, the cache listener is detached, so updates pause
 * until the gesture ends. The action listener must be set through setSnapshotsListener before the
 * view is created, because initAdapter reads it then.
 */
package com.fenmetro.huepower.fragments.toplevel;

import android.content.Intent;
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
import android.widget.RelativeLayout;

import com.fenmetro.huepower.R;
import com.fenmetro.huepower.activities.MainActivity;
import com.fenmetro.huepower.activities.SnapshotCreateActivity;
import com.fenmetro.huepower.adapters.SnapshotsAdapter;
import com.fenmetro.huepower.interfaces.SnapshotActionListener;
import com.fenmetro.huepower.interfaces.lights.SnapshotRefreshListener;
import com.fenmetro.huepower.utils.diffcallbacks.SimpleSnapshotDiffCallback;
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

public class SnapshotsFragment extends BaseFragment {

    private SnapshotsAdapter adapter;
    Logger logger = Logger.create(SnapshotsFragment.class);
    /**
     * Backing list given to the adapter; refreshSnapshots refills it in place and it is never
     * reassigned, so it is never null.
     */
    private List<SnapshotData> snaps = new ArrayList<>();
    private RelativeLayout emptyScreen;
    private RecyclerView snapsRecycler;
    private SnapshotRefreshListener refreshListener;
    private SnapshotActionListener listener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        root = (CoordinatorLayout) mView.findViewById(R.id.root);
        snapsRecycler = (RecyclerView) mView.findViewById(R.id.snapshotsRecycle);
        emptyScreen = (RelativeLayout) mView.findViewById(R.id.snapshots_empty_screen);
        // Hidden until the first refreshSnapshots decides whether the list is empty.
        emptyScreen.setVisibility(View.GONE);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        snapsRecycler.setLayoutManager(layoutManager);
        ((SimpleItemAnimator) snapsRecycler.getItemAnimator()).setSupportsChangeAnimations(false);

        initAdapter();

        // setup listener
        emptyScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the creation screen flagged as coming from an empty list and as a new
                // snapshot rather than an edit.
                Intent snapshotCreateIntent = new Intent(getContext(), SnapshotCreateActivity.class);
                snapshotCreateIntent.putExtra("empty_list", true);
                snapshotCreateIntent.putExtra("is_snapshot_edit", false);
                snapshotCreateIntent.putExtra("status_bar_color", 2);
                startActivity(snapshotCreateIntent);
            }
        });
        return mView;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_snapshots;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here so it exists before onCreateView calls initAdapter, which passes it to the
        // adapter.
        initRefreshListener();
    }

    private void initRefreshListener() {
        // pause cache updates while dragging or tracking, resume afterwards
        refreshListener = new SnapshotRefreshListener() {
            @Override
            public void isDragMode(boolean isDragMode) {
                // Each start removes and each end re-adds the same cacheUpdateListener; a start
                // without a matching end leaves cache updates off.
                if (isDragMode) {
                    hueSDK.removeCacheUpdateListener(cacheUpdateListener);
                } else {
                    hueSDK.addCacheUpdateListener(cacheUpdateListener);
                }
            }

            @Override
            public void onTracking(boolean isTracking) {
                if (isTracking) {
                    hueSDK.removeCacheUpdateListener(cacheUpdateListener);
                } else {
                    hueSDK.addCacheUpdateListener(cacheUpdateListener);
                }
            }
        };
    }

    @Override
    protected void initAdapter() {

        if (snaps != null) {
            // A new adapter and touch helper are made on every call; listener is whatever
            // setSnapshotsListener stored, which is null if it was not called yet.
            adapter = new SnapshotsAdapter(snaps, listener, refreshListener);
            adapter.setFragmentReference(this);
            ListItemTouchHelperCallback callback = new ListItemTouchHelperCallback(adapter);
            touchHelper = new ItemTouchHelper(callback);
        }
        // Attaching waits for the recycler, so a call before onCreateView only builds the adapter
        // and helper.
        if (adapter != null && snapsRecycler != null) {
            snapsRecycler.setAdapter(adapter);
            touchHelper.attachToRecyclerView(snapsRecycler);
        }
    }

    @Override
    protected void refreshLights(List<LightData> lightList) {
        // Gives the adapter the lights and redraws every row. When the list cannot scroll, the
        // host's bottom navigation is restored; the cast assumes the host is MainActivity.
        adapter.setAvailableLights(lightList);
        adapter.notifyDataSetChanged();
        if (!isRecyclerScrollable(snapsRecycler) && getActivity() != null) {
            if (((MainActivity) getActivity()).getBottomNavigation() != null) {
                ((MainActivity) getActivity()).getBottomNavigation().restoreBottomNavigation(true);
            }
        }
    }

    @Override
    protected void refreshGroups(List<BaseGroup> groupsList) { }

    @Override
    protected void refreshAllLightsGroupData(BaseGroup allLightsGroup) { }

    @Override
    protected void refreshSnapshots(List<SnapshotData> snapshots) {
        logger.debug("Snapshots size: " + snapshots.size());
        // The diff must be computed before snaps is cleared, because the callback reads snaps as
        // the old list; if it were emptied first, every new snapshot would be diffed as an
        // insertion.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new SimpleSnapshotDiffCallback(snaps, snapshots));
        // clear the data and add the new one
        snaps.clear();
        snaps.addAll(snapshots);
        if (snaps.isEmpty()) {
            emptyScreen.setVisibility(View.VISIBLE);
        } else {
            emptyScreen.setVisibility(View.GONE);
        }
        // Dispatched last so the adapter sees the refilled list when it rebinds the changed rows.
        diffResult.dispatchUpdatesTo(adapter);
    }

    @Override
    protected void handleCacheUpdate(boolean hasActiveBridge) {
        // Reloads on every cache update, whatever the bridge flag says.
        loadData();
    }

    private void loadData() {
        // Two independent subscriptions, each on its own new thread; their results can reach the
        // main thread in either order.
        hueSDK.getCacheManager().getAvailableSnapshots()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<SnapshotData>>() {
                    @Override
                    public void call(List<SnapshotData> snapshots) {
                        refreshSnapshots(snapshots);
                    }
                });
        hueSDK.getCacheManager().getAvailableLights()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<LightData>>() {
                    @Override
                    public void call(List<LightData> lightData) {
                        refreshLights(lightData);
                    }
                });
    }


    /**
     * Must be called before onCreateView for the adapter to receive it; a later call takes effect
     * only on the next initAdapter.
     */
    public void setSnapshotsListener(SnapshotActionListener listener) {
        this.listener = listener;
    }
}
