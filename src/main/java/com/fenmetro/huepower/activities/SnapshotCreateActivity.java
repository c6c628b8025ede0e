/*
 * Lets the user pick which lights go into a new snapshot, an edited snapshot or a new group,
 * depending on intent extras. onCreate reads the mode, wires the light action listener and starts
 * an asynchronous cache query. Its result, handled on the main thread, fills the selected and
 * unselected lists and builds the adapter, which then takes over the selection. Checking a light
 * moves it between the adapter's lists, and a cache-update listener rebuilds those lists from
 * fresh light data while keeping the selected ids. Saving hands the selection to a name-and-icon
 * dialog whose success callback closes the screen.
 */
package com.fenmetro.huepower.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.fenmetro.huepower.Helpers;
import com.fenmetro.huepower.R;
import com.fenmetro.huepower.activities.detail.LightDetailActivity;
import com.fenmetro.huepower.adapters.LightSelectorAdapter;
import com.fenmetro.huepower.fragments.NameAndIconChooserDialogFragment;
import com.fenmetro.huepower.fragments.UnreachableLightDialogFragment;
import com.fenmetro.huepower.interfaces.LightSelectorActionListener;
import com.fenmetro.huepower.interfaces.NameAndIconSelectedListener;
import com.fenmetro.huepower.utils.AnalyticsHelper;
import com.fenmetro.huepower.utils.PreferencesHelper;
import com.fenmetro.huepower.view.LightSelectDividerItemDecoration;
import com.fenmetro.huesdk.cache.CacheUpdateListener;
import com.fenmetro.huesdk.data.StateCommandData;
import com.fenmetro.huesdk.data.group.MultiBridgeGroup;
import com.fenmetro.huesdk.data.light.LightData;
import com.fenmetro.huesdk.data.snapshot.SnapshotData;
import com.fenmetro.huesdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class SnapshotCreateActivity extends BaseActivity {

    /**
     * Intent extra keys, also reused as dialog argument keys in showNameAndIconChooserDialog;
     * IS_GROUP and IS_SNAPSHOT_EDIT pick the mode, EMPTY_LIST (default true) starts with nothing
     * selected, and SNAPSHOT_ID names the snapshot to edit.
     */
    public static final String IS_GROUP = "is_group";
    public static final String IS_SNAPSHOT = "is_snapshot";
    public static final String IS_SNAPSHOT_EDIT = "is_snapshot_edit";
    public static final String EMPTY_LIST = "empty_list";
    public static final String SNAPSHOT_ID = "snapshot_id";

    /**
     * Item id of the save action, which onCreateOptionsMenu adds only when its conditions hold.
     */
    private static final int MENU_SAVE = 1;

    private NameAndIconSelectedListener nameAndIconSelectedListener;
    private LightSelectorActionListener actionListener;
    private LightSelectorAdapter snapshotLightsAdapter;

    private RecyclerView recyclerSelectedLights;

    /**
     * These four lists are seeded from the first cache query and handed to the adapter; after
     * that, selection changes go through the adapter's methods rather than these fields.
     */
    private List<LightData> lights;
    private List<LightData> selectedLights;
    private List<LightData> unselectedLights;
    private List<String> selectedLightsUniqueIds;

    private MultiBridgeGroup multiBridgeGroup;
    private PreferencesHelper preferencesHelper;
    private boolean isGroupCreate;
    private boolean emptyList;
    private Logger logger = Logger.create(SnapshotCreateActivity.class);
    /**
     * True from scheduling the first-run tutorial until the first light is checked, at which point
     * the step-1 tip is shown once.
     */
    private boolean showSelectedTutorial = false;
    private boolean isSnapshotEdit;
    private String snapshotId;
    /**
     * Set only when the edit-mode snapshot lookup returns non-null; until then a save tap is
     * ignored.
     */
    private SnapshotData snapshotToEdit;

    /**
     * Defers showTutorial through the RecyclerView's message queue, so rows laid out in the
     * meantime can be found.
     */
    private void postTutorialShow(final int step) {
        recyclerSelectedLights.post(new Runnable() {
            @Override
            public void run() {
                showTutorial(step);
            }
        });
    }

    /**
     * Shows one step of the three-step first-run tutorial; step indexes both arrays below, so it
     * must be 0, 1 or 2. Step 0 follows adapter creation, step 1 follows the first check, and step
     * 2 follows step 1 whether its target is tapped or dismissed.
     */
    private void showTutorial(final int step) {
        int position = 0;
        // For step 0 with some items unselected, the row whose index equals the selected count is
        // targeted, e.g. 3 selected of 5 items gives row 3; otherwise row 0 is used.
        if (step == 0 && snapshotLightsAdapter.getSelectedLightsCount() < snapshotLightsAdapter.getItemCount()) {
            position = snapshotLightsAdapter.getSelectedLightsCount();
        }

        View row = recyclerSelectedLights.getLayoutManager().findViewByPosition(position);

        // The row isn't laid out (or is off screen), so the step is retried on a later UI pass,
        // repeating until the row exists.
        if (row == null) {
            postTutorialShow(step);
            return;
        }

        final int[] targets = {R.id.lightCheck, R.id.lightName, R.id.detailImage};
        final int[] titles = {R.string.snapshot_tutorial_choose_light, R.string.snapshot_tutorial_light_details, R.string.snapshot_tutorial_off_light};

        TapTarget target = TapTarget.forView(row.findViewById(targets[step]), getString(titles[step]))
                .tintTarget(false)
                .targetCircleColor(R.color.colorMaterialDark)
                .textColor(R.color.colorAccent);

        TapTargetView.showFor(this, target, new TapTargetView.Listener() {
            @Override
            public void onTargetClick(final TapTargetView view) {
                super.onTargetClick(view);
                // Only step 1 chains on; steps 0 and 2 end the sequence here.
                if (step == 1) {
                    showTutorial(2);
                }
            }

            @Override
            public void onTargetCancel(TapTargetView view) {
                super.onTargetCancel(view);
                if (step == 1) {
                    showTutorial(2);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilds the menu so the save item reflects light states that may have changed while
        // another screen, such as light detail, was on top.
        invalidateOptionsMenu();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the SDK nothing below runs: no lists, adapter or cache listener are set up.
        if (hueSDK == null) {
            return;
        }

        int[] androidColors = getResources().getIntArray(R.array.status_bar_colors);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Index into the status_bar_colors array, applied to the status and navigation bars on API
        // 21+; defaults to 2.
        int statusBarColor = getIntent().getIntExtra("status_bar_color", 2);
        isSnapshotEdit = getIntent().getBooleanExtra(IS_SNAPSHOT_EDIT, false);
        isGroupCreate = getIntent().getBooleanExtra(IS_GROUP, false);

        if (toolbar != null && getSupportActionBar() != null) {

            if (isGroupCreate) {
                getSupportActionBar().setTitle(R.string.title_group_create);
            } else if (isSnapshotEdit) {
                getSupportActionBar().setTitle(R.string.title_edit_snapshot);
            } else {
                getSupportActionBar().setTitle(R.string.title_create_snapshot);
            }

            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(androidColors[statusBarColor]);
            getWindow().setNavigationBarColor(androidColors[statusBarColor]);
        }

        // Defaults to true, so without the extra every light starts unselected in create mode.
        emptyList = getIntent().getBooleanExtra(EMPTY_LIST, true);

        multiBridgeGroup = new MultiBridgeGroup();
        lights = new ArrayList<>();
        selectedLights = new ArrayList<>();
        unselectedLights = new ArrayList<>();
        selectedLightsUniqueIds = new ArrayList<>();

        actionListener = new LightSelectorActionListener() {
            @Override
            public void onLightChecked(final boolean isLightSelected, final LightData lightData, int position) {
                notifyAdapter(isLightSelected, lightData);
            }

            @Override
            public void onLightDetail(final LightData lightData, View view) {
                // Light details open only when building snapshots, not groups.
                if (!isGroupCreate) {
                    Intent intent = new Intent(SnapshotCreateActivity.this, LightDetailActivity.class);
                    intent.putExtra("detail_type", 0);
                    intent.putExtra("status_bar_color", 2);
                    intent.putExtra("unique_id", lightData.getUniqueId());
                    startActivity(intent);
                }
            }

            @Override
            public void onShowUnreachableLightDialog(LightData lightData) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                final UnreachableLightDialogFragment dialogFragment = new UnreachableLightDialogFragment();
                dialogFragment.show(fragmentManager, "urf");
            }

            @Override
            public void onToggleLight(LightData lightData) {
                // Sends the opposite of the cached on state; the menu is rebuilt because the save
                // item depends on whether any light is on.
                StateCommandData.build(hueSDK)
                        .setTurnedOn(!lightData.isTurnedOn())
                        .executeForLights(lightData.getUniqueId());
                invalidateOptionsMenu();
            }

            @Override
            public void onLightBrightnessChange(String lightID, float brightness, boolean turnedOnIfNeeded, boolean turnOffIfbrightnessIsZero) {
                StateCommandData.build(hueSDK)
                        .setBrightness(brightness)
                        .setTurnedOnIfRequired(turnedOnIfNeeded)
                        .executeForLights(lightID);

                // When the caller asks for it, an off command follows the brightness command as a
                // second request.
                if (turnOffIfbrightnessIsZero) {
                    StateCommandData.build(hueSDK).setTurnedOn(false).executeForLights(lightID);
                }

                invalidateOptionsMenu();
            }
        };

        nameAndIconSelectedListener = new NameAndIconSelectedListener() {
            @Override
            public void onSuccess() {
                // The dialog finished saving, so this screen closes.
                finish();
            }
        };
        // A name dialog kept across a rotation still holds the previous screen's listener.
        NameAndIconChooserDialogFragment restoredDialog = (NameAndIconChooserDialogFragment) getSupportFragmentManager().findFragmentByTag("snc");
        if (restoredDialog != null) {
            restoredDialog.setNameAndIconSelectedListener(nameAndIconSelectedListener);
        }

        // The result is delivered on the main thread after onCreate returns, so the RecyclerView
        // set up below is ready when initAdapter runs.
        getAvailableLightsFromSdk();

        recyclerSelectedLights = (RecyclerView) findViewById(R.id.recyclerSelectedLights);
        LinearLayoutManager linearLayoutManagerSelected = new LinearLayoutManager(getApplicationContext());
        recyclerSelectedLights.setLayoutManager(linearLayoutManagerSelected);
        ((SimpleItemAnimator) recyclerSelectedLights.getItemAnimator()).setSupportsChangeAnimations(false);

        // Removed in onDestroy; each update rebuilds the adapter's lists from fresh light data.
        hueSDK.addCacheUpdateListener(cacheUpdateListener);

        AnalyticsHelper.pageView("snapshot_create");
    }

    /**
     * Queries the cache on a new thread and handles the light list on the main thread, where all
     * of this activity's fields are touched.
     */
    private void getAvailableLightsFromSdk() {
        hueSDK.getCacheManager().getAvailableLights()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<LightData>>() {
                    @Override
                    public void call(final List<LightData> lightDatas) {
                        lights = lightDatas;
                        // initAdapter at the end of this callback runs before the nested snapshot
                        // lookup returns, so in edit mode the lists are filled after the adapter
                        // exists, and its selection is then rebuilt as on a cache update.
                        if (isSnapshotEdit) {
                            snapshotId = getIntent().getStringExtra(SnapshotCreateActivity.SNAPSHOT_ID);
                            // Without an id no lookup runs and snapshotToEdit stays null, so
                            // saving does nothing in edit mode.
                            if (hueSDK != null && !Helpers.isStringEmpty(snapshotId)) {
                                hueSDK.getCacheManager().getSnapshot(snapshotId).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<SnapshotData>() {
                                    @Override
                                    public void call(SnapshotData snapshotData) {
                                        if (snapshotData != null) {
                                            snapshotToEdit = snapshotData;

                                            // Pre-selects the snapshot's lights and ids, then
                                            // removes entries from lights whose unique id matches
                                            // a selected one, so unselectedLights receives only
                                            // the rest.
                                            selectedLights.addAll(snapshotData.getLights());
                                            selectedLightsUniqueIds.addAll(snapshotData.getLightIds());
                                            for (int i = 0; i < selectedLights.size(); i++) {
                                                for (int j = 0; j < lights.size(); j++) {
                                                    if (selectedLights.get(i).getUniqueId().equals(lights.get(j).getUniqueId())) {
                                                        lights.remove(lights.get(j));
                                                    }
                                                }
                                            }

                                            unselectedLights.addAll(lights);
                                            cacheUpdateListener.onCacheUpdated();
                                        }
                                    }
                                });
                            }
                        } else {
                            // With EMPTY_LIST nothing is preselected; otherwise each reachable
                            // light that is on starts selected and every other light starts
                            // unselected.
                            if (emptyList) {
                                unselectedLights.addAll(lights);
                            } else {
                                for (LightData lightData : lights) {
                                    if (lightData.isReachable() && lightData.isTurnedOn()) {
                                        selectedLights.add(lightData);
                                        selectedLightsUniqueIds.add(lightData.getUniqueId());
                                    } else {
                                        unselectedLights.add(lightData);
                                    }
                                }
                            }
                        }
                        initAdapter();
                    }
                });
    }

    /**
     * Passes lights, selected ids and the action listener to a new adapter; later selection
     * changes and menu checks go through that adapter.
     */
    private void initAdapter() {
        snapshotLightsAdapter = new LightSelectorAdapter(lights, selectedLightsUniqueIds, actionListener, isGroupCreate);

        LightSelectDividerItemDecoration dividerItemDecorationSelected = new LightSelectDividerItemDecoration(this,
                snapshotLightsAdapter, isGroupCreate ? 1 : 2);

        if (recyclerSelectedLights != null) {
            recyclerSelectedLights.setAdapter(snapshotLightsAdapter);
            recyclerSelectedLights.addItemDecoration(dividerItemDecorationSelected);

        }
        // The tutorial is for snapshots only, and the preference is set as soon as it is
        // scheduled, so it shows once even if the user leaves midway.
        if (!isGroupCreate) {
            if (preferencesHelper == null) {
                preferencesHelper = PreferencesHelper.from(this);
            }
            if (!preferencesHelper.isCreateSnapshotTutorialShown()) {
                showSelectedTutorial = true;
                postTutorialShow(0);
                preferencesHelper.setCreateSnapshotTutorialShown(true);
            }
        }

        // The save item depends on the adapter, so the menu is rebuilt now that the adapter
        // exists.
        invalidateOptionsMenu();
    }

    //updates adapter when a light gets selected or unselected
    private void notifyAdapter(boolean isLightSelected, LightData lightData) {
        // A true flag moves the light from the adapter's selected list to its unselected list and
        // drops its id; false moves it the other way and adds the id.
        if (isLightSelected) {
            snapshotLightsAdapter.removeSelectedLight(lightData);
            snapshotLightsAdapter.addUnselectedLight(lightData);
            snapshotLightsAdapter.notifyDataSetChanged();
            snapshotLightsAdapter.removeSelectedLightsUniqueId(lightData.getUniqueId());
        } else {
            logger.debug("removeUnselectedLight %s: success" + snapshotLightsAdapter.removeUnselectedLight(lightData), lightData.getName());
            snapshotLightsAdapter.removeUnselectedLight(lightData);
            snapshotLightsAdapter.addSelectedLight(lightData);
            snapshotLightsAdapter.addSelectedLightsUniqueId(lightData.getUniqueId());
            snapshotLightsAdapter.notifyDataSetChanged();
        }
        // The first check after the tutorial started shows step 1, once.
        if (showSelectedTutorial) {
            postTutorialShow(1);
            showSelectedTutorial = false;
        }
        // Save availability can change with the selection.
        invalidateOptionsMenu();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guards the early-return path in onCreate, which never registered the listener.
        if (hueSDK != null) {
            hueSDK.removeCacheUpdateListener(cacheUpdateListener);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_snapshot_create;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No save item exists before the adapter is built. It appears when any light in the
        // adapter is on, or, in group mode, when at least one light is selected; && binds before
        // ||, so the count check applies only to groups.
        if (snapshotLightsAdapter != null) {
            if (snapshotLightsAdapter.hasTurnedOnLight() || snapshotLightsAdapter.getSelectedLightsCount() > 0 && isGroupCreate) {
                menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, R.string.save).setIcon(R.drawable.ic_check).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else {
                return true;
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_SAVE:
                showNameAndIconChooserDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showNameAndIconChooserDialog() {
        // In edit mode a tap is ignored until the snapshot lookup has returned a snapshot.
        if (isSnapshotEdit && snapshotToEdit == null) {
            return;
        }
        Bundle arguments = new Bundle();

        if (isGroupCreate) {
            arguments.putBoolean(IS_GROUP, true);
            // The group and, in edit mode, the snapshot receive the adapter's current selection
            // before the dialog opens; the dialog also gets it directly below.
            multiBridgeGroup.setLights(snapshotLightsAdapter.getSelectedLights());
        } else {
            arguments.putBoolean(IS_SNAPSHOT, true);
        }
        if (isSnapshotEdit) {
            arguments.putBoolean(IS_SNAPSHOT_EDIT, true);
            arguments.putString(SNAPSHOT_ID,snapshotId);
            snapshotToEdit.setLights(snapshotLightsAdapter.getSelectedLights());
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        final NameAndIconChooserDialogFragment dialogFragment = new NameAndIconChooserDialogFragment();
        dialogFragment.setArguments(arguments);
        dialogFragment.setSelectedLights(snapshotLightsAdapter.getSelectedLights());
        dialogFragment.setNameAndIconSelectedListener(nameAndIconSelectedListener);
        if (isSnapshotEdit) {
            dialogFragment.setSnapshotToSave(snapshotToEdit);
        }
        if (isGroupCreate) {
            dialogFragment.setGroup(multiBridgeGroup);
        }
        // Same tag that onCreate searches for.
        dialogFragment.show(fragmentManager, "snc");
    }

    /**
     * Re-fetches the lights on a new thread and, on the main thread, rebuilds the adapter's
     * selected and unselected lists from the fresh objects while keeping the selected ids, so rows
     * show current state.
     */
    private CacheUpdateListener cacheUpdateListener = new CacheUpdateListener() {
        @Override
        public void onCacheUpdated() {
            hueSDK.getCacheManager().getAvailableLights()
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<List<LightData>>() {
                        @Override
                        public void call(List<LightData> lightList) {
                            // Updates that arrive before the adapter is built are ignored.
                            if (snapshotLightsAdapter != null) {
                                snapshotLightsAdapter.clearSelectedLights();
                                snapshotLightsAdapter.clearUnselectedLights();

                                // The id list is not cleared, so the selection survives; an id
                                // whose light is missing from the fresh list stays in it but gets
                                // no entry in the selected lights.
                                List<String> selectedIds = snapshotLightsAdapter.getSelectedLightsUniqueId();

                                // Example: ids [a, c] with fresh lights a, b, c select a and c in
                                // id order; those same objects are then removed from lightList,
                                // leaving b as the only unselected light.
                                for (int i = 0; i < selectedIds.size(); i++) {
                                    for (int j = 0; j < lightList.size(); j++) {

                                        if (selectedIds.get(i).equals(lightList.get(j).getUniqueId())) {
                                            snapshotLightsAdapter.addSelectedLight(lightList.get(j));
                                        }
                                    }
                                }
                                for (int i = 0; i < snapshotLightsAdapter.getSelectedLights().size(); i++) {
                                    lightList.remove(snapshotLightsAdapter.getSelectedLights().get(i));
                                }

                                snapshotLightsAdapter.addAllUnselectedLights(lightList);

                                snapshotLightsAdapter.notifyDataSetChanged();
                                invalidateOptionsMenu();
                            }
                        }
                    });
        }
    };
}
