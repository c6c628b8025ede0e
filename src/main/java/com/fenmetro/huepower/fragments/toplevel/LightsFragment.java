/*
 * Shows the bridge's lights in a RecyclerView, in one of two modes chosen by the "group_check"
 * argument: a plain list of all lights, or a picker that marks which lights belong to a group
 * named by "unique_id". Cache updates reach handleCacheUpdate, which calls loadData; loadData
 * fetches lights and groups off the main thread and hands them, on the main thread, to
 * refreshLights, refreshAllLightsGroupData or initAdapter. The fragment and its adapter share one
 * lights list, and refreshLights changes it in place before sending DiffUtil updates to the
 * adapter. A refresh listener given to the adapter pauses cache updates while a row is dragged and
 * holds back redraws of row 0 while the user is tracking.
 */
package com.fenmetro.huepower.fragments.toplevel;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.fenmetro.huepower.Helpers;
import com.fenmetro.huepower.R;
import com.fenmetro.huepower.activities.MainActivity;
import com.fenmetro.huepower.activities.search.AutomaticSearchActivity;
import com.fenmetro.huepower.adapters.LightsAdapter;
import com.fenmetro.huepower.interfaces.lights.LightActionListener;
import com.fenmetro.huepower.interfaces.lights.LightRefreshListener;
import com.fenmetro.huepower.utils.diffcallbacks.LightDataDiffCallback;
import com.fenmetro.huepower.utils.diffcallbacks.SimpleLightDiffCallback;
import com.fenmetro.huepower.view.ListItemTouchHelperCallback;
import com.fenmetro.huesdk.data.group.BaseGroup;
import com.fenmetro.huesdk.data.group.GroupData;
import com.fenmetro.huesdk.data.light.LightData;
import com.fenmetro.huesdk.data.snapshot.SnapshotData;
import com.fenmetro.huesdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class LightsFragment extends BaseFragment {
    private final Logger logger = Logger.create(LightsFragment.class);

    private RecyclerView lightRecycler;
    private LightsAdapter adapter;
    private RelativeLayout emptyScreen;

    /**
     * The adapter is built over this same list, so refreshLights changes it in place and never
     * replaces it.
     */
    private List<LightData> lights = new ArrayList<>();

    private LightRefreshListener refreshListener;
    private LightActionListener listener;
    /**
     * Set through refreshListener; while true, refreshLights skips its extra redraw of row 0 so
     * the row being adjusted is not redrawn.
     */
    private boolean tracking = false;

    private boolean groupCheck;
    private String groupId;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // getArguments() must be non-null here. The mode and group id are read before
        // super.onCreate, so they are already set when the base setup runs.
        groupCheck = getArguments().getBoolean("group_check", false);
        groupId = getArguments().getString("unique_id", "");

        super.onCreate(savedInstanceState);
        initRefreshListener();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_lights;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        lightRecycler = (RecyclerView) mView.findViewById(R.id.lightsRecycle);
        emptyScreen = (RelativeLayout) mView.findViewById(R.id.empty_screen);

        // The application context is used for the layout manager, so it does not hold on to the
        // activity.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        lightRecycler.setLayoutManager(mLayoutManager);

        final SimpleItemAnimator itemAnimator = (SimpleItemAnimator) lightRecycler.getItemAnimator();
        // Without this, each changed-row update from the diffs below would cross-fade the row.
        itemAnimator.setSupportsChangeAnimations(false);

        initAdapter();

        // Only the plain light list offers light search from the empty screen. In group mode,
        // refreshLights never shows that screen.
        if (!groupCheck) {
            emptyScreen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent searchIntent = new Intent(getActivity(), AutomaticSearchActivity.class);
                    startActivity(searchIntent);
                }
            });
        }

        ListItemTouchHelperCallback callback = new ListItemTouchHelperCallback(adapter);
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(lightRecycler);

        return mView;
    }

    /**
     * Walks a chain of TapTargetView steps. Steps 0 to 2 point at views in row 0, and steps 3 and
     * 4 at views in row 1. Step 4 (lightName) is searched in the whole fragment view first and
     * falls back to row 1. For example, step 3 finds detailImage in row 1 and uses the fourth
     * description. Those rows must be laid out, or findViewByPosition returns null.
     */
    private void showTutorial(final int stepNumber) {
        View recyclerView = stepNumber > 2 ? lightRecycler.getLayoutManager().findViewByPosition(1) :
                lightRecycler.getLayoutManager().findViewByPosition(0);

        final int[] stepIds = new int[]{
                R.id.joystickImage,
                R.id.analogSlider,
                R.id.lightsDetail,
                R.id.detailImage,
                R.id.lightName
        };

        final int[] descriptionIds = new int[]{
                R.string.light_tutorial_active_lights_toggle,
                R.string.light_tutorial_analog_slider,
                R.string.light_tutorial_active_lights,
                R.string.light_tutorial_light_toggle,
                R.string.light_tutorial_light_detail,
                R.string.light_tutorial_create_snapshot
        };

        View searchView = null;
        if (stepNumber == stepIds.length -1) {
            searchView = getView().findViewById(stepIds[stepNumber]);
        }
        searchView = searchView != null ? searchView : recyclerView.findViewById(stepIds[stepNumber]);
        String description = getContext().getString(descriptionIds[stepNumber]);

        // A tap or a dismiss both move to the next step, until nextPage reaches stepIds.length
        // (5).
        final int nextPage = stepNumber + 1;
        TapTargetView.showFor(getActivity(), TapTarget.forView(searchView, description)
                .targetCircleColor(R.color.colorMaterialDark)
                .titleTextColor(R.color.colorAccent)
                .tintTarget(false),
                new TapTargetView.Listener() {
                    @Override
                    public void onTargetClick(TapTargetView view) {
                        super.onTargetClick(view);
                        if (nextPage < stepIds.length) {
                            showTutorial(nextPage);
                        }
                    }

                    @Override
                    public void onTargetCancel(TapTargetView view) {
                        super.onTargetCancel(view);
                        logger.debug("onTargetCancel");
                        if (nextPage < stepIds.length) {
                            showTutorial(nextPage);
                        }
                    }
                });
    }

    public void setLightsListener(LightActionListener listener) {
        this.listener = listener;
    }

    /**
     * adapter must already exist, so this cannot be called in group mode before the group has
     * loaded and initAdapter has run.
     */
    public void setLightIdsInGroup(List<String> lightUniqueIdsInGroup) {
        this.lightUniqueIdsInGroup = lightUniqueIdsInGroup;
        adapter.setLightUniqueIds(this.lightUniqueIdsInGroup);
    }

    @Override
    protected void refreshLights(final List<LightData> newLightsList) {
        // Both diffs are worked out while lights still holds the old entries, because the list is
        // overwritten just after. Group mode uses the simple diff and the plain list uses the full
        // one.
        final SimpleLightDiffCallback simpleLightDiffCallback =
                new SimpleLightDiffCallback(lights, newLightsList);
        final LightDataDiffCallback fullLightDataDiffCallback =
                new LightDataDiffCallback(lights, newLightsList);

        final DiffUtil.DiffResult fullLightUpdateData = DiffUtil.calculateDiff(fullLightDataDiffCallback);
        final DiffUtil.DiffResult simpleUpdateData = DiffUtil.calculateDiff(simpleLightDiffCallback);

        lights.clear();
        lights.addAll(newLightsList);

        // The empty screen appears only in the plain list with zero lights. For example, an empty
        // result in group mode still hides it.
        if (!groupCheck) {
            if (newLightsList.isEmpty()) {
                emptyScreen.setVisibility(View.VISIBLE);
            } else {
                emptyScreen.setVisibility(View.GONE);
            }
        } else {
            emptyScreen.setVisibility(View.GONE);
        }

        // adapter can still be null in group mode if the group has not loaded. In that case lights
        // is still filled, and the adapter built later starts from it.
        if (adapter != null) {
            if (groupCheck) {
                simpleUpdateData.dispatchUpdatesTo(adapter);
            } else {
                fullLightUpdateData.dispatchUpdatesTo(adapter);
                // Row 0 is redrawn on every refresh unless a tracking gesture is active, and
                // onTracking catches up when the gesture ends.
                if (!tracking) {
                    adapter.notifyItemChanged(0);
                }
            }
        }

        // When the list is too short to scroll, the bottom navigation is brought back, because
        // scrolling could not reveal it.
        if (getActivity() instanceof MainActivity) {
            if (!isRecyclerScrollable(lightRecycler)) {
                logger.debug("Showing bottom navigation");
                ((MainActivity) getActivity()).getBottomNavigation().restoreBottomNavigation(true);
            } else {
                logger.debug("RecyclerView is scrollable bottomBar is hidden %s",
                        ((MainActivity) getActivity()).getBottomNavigation().isHidden());
            }
        }
    }

    @Override
    protected void refreshGroups(final List<BaseGroup> newGroupsList) {
    }

    @Override
    protected void refreshSnapshots(final List<SnapshotData> newSnapshotsList) {
    }

    @Override
    protected void refreshAllLightsGroupData(BaseGroup allLightsGroup) {
        // The all-lights group drives row 0 of the plain list, so only that row is refreshed. A
        // null group or group mode leaves the adapter alone.
        if (!groupCheck && allLightsGroup != null) {
            adapter.setAllLightsGroup(allLightsGroup);
            adapter.notifyItemChanged(0);
        }
    }

    @Override
    protected void handleCacheUpdate(final boolean updateAll) {
        loadData(updateAll);
    }

    /**
     * With updateAll in group mode, the group is first set up. "add_group" makes a new GroupData
     * whose light ids come from the "light_list" argument. Any other id loads the group from cache
     * and rebuilds the adapter when it arrives. Lights are fetched in both branches. Without
     * updateAll, the all-lights group is also fetched for row 0. Each call runs on a new thread,
     * and its result is handled on the main thread.
     */
    private void loadData(final boolean updateAll) {
        if (updateAll) {
            if (groupCheck && !Helpers.isStringEmpty(groupId)) {
                if (groupId.equals("add_group")) {
                    group = new GroupData();
                    lightUniqueIdsInGroup = getArguments().getStringArrayList("light_list");
                } else {
                    // This lookup and the lights lookup below run at the same time, so lights may
                    // arrive first, while adapter is still null.
                    hueSDK.getCacheManager().getGroupByUniqueId(groupId).subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<BaseGroup>() {
                                @Override
                                public void call(BaseGroup group) {
                                    LightsFragment.this.group = group;
                                    initAdapter();
                                }
                            });
                }
            }

            hueSDK.getCacheManager().getAvailableLights().subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<List<LightData>>() {
                @Override
                public void call(List<LightData> lightDatas) {
                    refreshLights(lightDatas);
                }
            });
        } else {
            hueSDK.getCacheManager().getAvailableLights().subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<List<LightData>>() {
                @Override
                public void call(List<LightData> lightDatas) {
                    refreshLights(lightDatas);
                }
            });

            hueSDK.getCacheManager().getGroupByUniqueId(
                    "all-lights-group-data").subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<BaseGroup>() {
                        @Override
                        public void call(BaseGroup allLightsGroup) {
                            refreshAllLightsGroupData(allLightsGroup);
                        }
                    });
        }
    }

    @Override
    protected void initAdapter() {
        logger.debug("hasTurnedOnLights pre: %d", lights.size());
        // The plain list and a new group take their light ids from lightUniqueIdsInGroup. An
        // existing group takes them from the loaded group and builds no adapter until that group
        // is set.
        if (!groupCheck || groupId.equals("add_group")) {
            adapter = new LightsAdapter(lights, null, listener, groupCheck, lightUniqueIdsInGroup,
                    refreshListener);
            adapter.setFragmentReference(this);
        } else {
            if (group != null) {
                adapter = new LightsAdapter(lights, null, listener, groupCheck, group.getLightUniqueIds(),
                        refreshListener);
                adapter.setFragmentReference(this);
            }
        }

        // lightRecycler is null until onCreateView runs, so an adapter built earlier is attached
        // only when onCreateView calls this again.
        if (adapter != null && lightRecycler != null) {
            lightRecycler.setAdapter(adapter);
        }
    }

    private void initRefreshListener() {
        refreshListener = new LightRefreshListener() {
            @Override
            public void onTracking(boolean tracking) {
                LightsFragment.this.tracking = tracking;

                // When tracking stops, row 0 gets the redraw that refreshLights held back.
                if (!LightsFragment.this.tracking) {
                    adapter.notifyItemChanged(0);
                }
            }

            @Override
            public void isDragMode(boolean isDragMode) {
                // While a row is dragged, the cache update listener is removed so refreshes do not
                // diff the list under the drag, and it is added back when the drag ends.
                if (isDragMode) {
                    hueSDK.removeCacheUpdateListener(cacheUpdateListener);
                    logger.debug("S cache remove refreshListener");
                } else {
                    hueSDK.addCacheUpdateListener(cacheUpdateListener);
                    logger.debug("S cache add refreshListener");
                }
            }
        };
    }

    public RecyclerView getRecyclerView() {
        return lightRecycler;
    }
}
