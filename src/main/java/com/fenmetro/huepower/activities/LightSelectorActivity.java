/*
 * Lets the user pick a set of lights and returns their unique ids to the caller. The caller passes
 * the preselected ids, a pick type that colours the toolbar and system bars, and a flag for light
 * controls. Available lights load from the SDK cache on a background thread. The adapter is then
 * built on the main thread from that list and the activeLightIds list. Save returns activeLightIds
 * as SELECTED_LIGHTS with RESULT_OK, and toolbar navigation returns RESULT_CANCELED. With controls
 * on, cache updates re-split the lights into selected and unselected rows, and tapping a light
 * opens its detail screen.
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

import com.fenmetro.huepower.R;
import com.fenmetro.huepower.activities.detail.LightDetailActivity;
import com.fenmetro.huepower.adapters.LightSelectorAdapter;
import com.fenmetro.huepower.fragments.UnreachableLightDialogFragment;
import com.fenmetro.huepower.interfaces.LightSelectorActionListener;
import com.fenmetro.huepower.view.LightSelectDividerItemDecoration;
import com.fenmetro.huesdk.cache.CacheUpdateListener;
import com.fenmetro.huesdk.data.StateCommandData;
import com.fenmetro.huesdk.data.light.LightData;
import com.fenmetro.huesdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class LightSelectorActivity extends BaseActivity {


    public static final int REQUEST_LIGHT_PICK = 1;

    public static final String EXTRA_SHOW_LIGHT_CONTROLS = "show_light_controls";
    public static final String DEFAULT_SELECTED_LIGHTS = "default_selected_lights";

    public static final String PICK_TYPE = "pick_type";


    /**
     * Pick types are used as indexes into the status_bar_colors and tab_colors arrays, so
     * SCHEDULE_PICK = 3 needs both arrays to hold at least four colours.
     */
    public static final int LIGHT_PICK = 0;
    public static final int GROUP_PICK = 1;
    public static final int SNAPSHOT_PICK = 2;
    public static final int SCHEDULE_PICK = 3;
    public static final String SELECTED_LIGHTS = "selected_lights";

    private boolean showLightControls;

    /**
     * Menu item id for the save action added in onCreateOptionsMenu.
     */
    private static final int MENU_SAVE = 5;
    private RecyclerView lightSelectorRecycler;
    private LightSelectorAdapter lightSelectorAdapter;
    Logger logger = Logger.create(LightSelectorActivity.class);
    private LightSelectorActionListener actionListener;
    private List<LightData> lightDatas;
    private ArrayList<String> activeLightIds;

    /**
     * Reloads the available lights and rebuilds both adapter lists. Each stored selected id is
     * matched to the fresh light with the same unique id and added as selected, those objects are
     * removed from the fresh list, and the rest become unselected. For example, ids [a] with fresh
     * lights [a, b, c] give selected [a] and unselected [b, c].
     */
    private CacheUpdateListener cacheUpdateListener = new CacheUpdateListener() {
        @Override
        public void onCacheUpdated() {
             hueSDK.getCacheManager().getAvailableLights()
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<List<LightData>>() {
                        @Override
                        public void call(List<LightData> lightDatas) {
                            // A cache update can arrive before the first load has built the
                            // adapter.
                            if (lightSelectorAdapter != null) {
                                lightSelectorAdapter.clearSelectedLights();
                                lightSelectorAdapter.clearUnselectedLights();
                                List<String> selectedLightIds = lightSelectorAdapter.getSelectedLightsUniqueId();
                                for(int i=0; i<selectedLightIds.size(); i++){
                                    for(int j=0; j<lightDatas.size(); j++){
                                        if(selectedLightIds.get(i).equals(lightDatas.get(j).getUniqueId())){
                                            lightSelectorAdapter.addSelectedLight(lightDatas.get(j));
                                        }
                                    }
                                }
                                for(int i=0; i<lightSelectorAdapter.getSelectedLights().size(); i++){
                                    lightDatas.remove(lightSelectorAdapter.getSelectedLights().get(i));
                                }
                                lightSelectorAdapter.addAllUnselectedLights(lightDatas);
                                lightSelectorAdapter.notifyDataSetChanged();
                            }
                        }
                    });
        }

    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The save action appears only with at least one active id; invalidateOptionsMenu calls
        // from notifyAdapter and brightness changes re-run this check.
        if (!activeLightIds.isEmpty()) {
            menu.add(Menu.NONE, MENU_SAVE, 0, R.string.save)
                    .setIcon(R.drawable.ic_check)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_SAVE:

                Intent resultIntent = new Intent();
                logger.debug("ON_SAVE: " + activeLightIds.size());
                // activeLightIds is the same list handed to the adapter in initAdapter, so the
                // result reflects whatever that list holds at save time.
                resultIntent.putStringArrayListExtra(SELECTED_LIGHTS, activeLightIds);
                setResult(RESULT_OK, resultIntent);
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_light_selector;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activeLightIds = new ArrayList<>();
        lightDatas = new ArrayList<>();
        // The same flag decides cache listening, opening the detail screen, and the last adapter
        // argument, which is passed inverted.
        showLightControls = getIntent().getBooleanExtra(EXTRA_SHOW_LIGHT_CONTROLS, false);
        if (showLightControls) {
            hueSDK.addCacheUpdateListener(cacheUpdateListener);
        }

        // getStringArrayListExtra returns null when the extra is absent, and addAll(null) throws,
        // so callers have to supply DEFAULT_SELECTED_LIGHTS.
        activeLightIds.addAll(getIntent().getStringArrayListExtra(DEFAULT_SELECTED_LIGHTS));
        logger.debug("SELECTED_LIGHTS: " + activeLightIds.size());

        // Defaults to LIGHT_PICK, index 0, when the caller gives no type.
        int pickType = getIntent().getIntExtra(PICK_TYPE, LIGHT_PICK);
        int[] statusBarColors = getResources().getIntArray(R.array.status_bar_colors);
        int[] tabColors = getResources().getIntArray(R.array.tab_colors);
        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        // Toolbar styling is skipped when the layout has no toolbar or no action bar was set.
        if (toolBar != null && getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.sleep_button2_text);
            toolBar.setBackgroundColor(tabColors[pickType]);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            // Status and navigation bar colours can only be set from Lollipop (API 21) on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(statusBarColors[pickType]);
                getWindow().setNavigationBarColor(statusBarColors[pickType]);
            }
            toolBar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        }

        // Row callbacks from the adapter; they call back into this activity's SDK handle and
        // adapter.
        actionListener = new LightSelectorActionListener() {
            @Override
            public void onToggleLight(LightData lightData) {

            }

            @Override
            public void onShowUnreachableLightDialog(LightData lightData) {
                // The dialog is shown without the tapped light's data, under the tag "urf".
                FragmentManager fm = getSupportFragmentManager();
                UnreachableLightDialogFragment dialogFragment = new UnreachableLightDialogFragment();
                dialogFragment.show(fm, "urf");
            }

            @Override
            public void onLightDetail(LightData data, View anchor) {
                // Detail screens open only when light controls are enabled.
                if (showLightControls) {
                    Intent lightDetailActivity = new Intent(LightSelectorActivity.this, LightDetailActivity.class);
                    lightDetailActivity.putExtra("detail_type", 0);
                    lightDetailActivity.putExtra("status_bar_color", 3);
                    lightDetailActivity.putExtra("unique_id", data.getUniqueId());
                    startActivity(lightDetailActivity);
                }
            }

            @Override
            public void onLightBrightnessChange(String uniqueId, float progress, boolean turnOn,
                                                boolean stopTracking) {

                // Sends a brightness command for this single light, turning it on when turnOn is
                // true.
                StateCommandData.build(hueSDK)
                        .setBrightness(progress)
                        .setTurnedOnIfRequired(turnOn)
                        .executeForLights(uniqueId);

                invalidateOptionsMenu();
            }

            @Override
            public void onLightChecked(boolean isChecked, LightData lightData, int position) {
                // Moves the tapped light between the adapter's selected and unselected lists.
                notifyAdapter(isChecked, lightData);
            }

        };

        lightSelectorRecycler = ((RecyclerView) findViewById(R.id.recycler_light_selector));
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        lightSelectorRecycler.setLayoutManager(layoutManager);
        // The cast relies on the recycler's default item animator being a SimpleItemAnimator;
        // disabling change animations stops rows from cross-fading on each refresh.
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) lightSelectorRecycler.getItemAnimator();
        itemAnimator.setSupportsChangeAnimations(false);

        // Loads asynchronously, so lightSelectorAdapter stays null until the callback builds it.
        getAvailableLights();
    }

    @Override
    protected void onDestroy() {
        if (showLightControls) {
            // Mirrors the conditional registration in onCreate so the SDK drops this activity's
            // listener.
            hueSDK.removeCacheUpdateListener(cacheUpdateListener);
        }
        super.onDestroy();
    }

    private void notifyAdapter(boolean isChecked, LightData lightData){
        // true moves the light out of the selected list and its id out of the selected ids; false
        // moves it into both. Each branch refreshes all rows, and the menu is rebuilt afterwards.
        if(isChecked){
            lightSelectorAdapter.removeSelectedLight(lightData);
            lightSelectorAdapter.addUnselectedLight(lightData);
            lightSelectorAdapter.removeSelectedLightsUniqueId(lightData.getUniqueId());
            lightSelectorAdapter.notifyDataSetChanged();
        } else{
            lightSelectorAdapter.removeUnselectedLight(lightData);
            lightSelectorAdapter.addSelectedLight(lightData);
            lightSelectorAdapter.addSelectedLightsUniqueId(lightData.getUniqueId());
            lightSelectorAdapter.notifyDataSetChanged();
        }
        logger.debug("Selected lights: " + lightSelectorAdapter.getSelectedLightsCount() + " UnselectedLights: " + lightSelectorAdapter.getUnselectedLightsCount());
        logger.debug("ActiveLightsId: " + activeLightIds.size());
        invalidateOptionsMenu();
    }

    private void initAdapter() {
        // The adapter receives the loaded list and the activeLightIds list shared with this
        // activity.
        lightSelectorAdapter = new LightSelectorAdapter(lightDatas, activeLightIds, actionListener,
                !showLightControls);
        LightSelectDividerItemDecoration divider = new LightSelectDividerItemDecoration(this,
                lightSelectorAdapter, 3);
        // The adapter and divider are attached only when the layout holds the recycler.
        if (lightSelectorRecycler != null) {
            lightSelectorRecycler.setAdapter(lightSelectorAdapter);
            lightSelectorRecycler.addItemDecoration(divider);
        }
    }

    private void getAvailableLights() {
        // Work runs on a new thread and results are delivered on the main thread, where
        // initAdapter touches views.
        hueSDK.getCacheManager().getAvailableLights().subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<List<LightData>>() {
            @Override
            public void call(List<LightData> list) {
                // Replaces the empty list created in onCreate with the loaded lights before the
                // adapter is built from it.
                lightDatas = list;
                logger.debug("LightDatas size " + list.size());

                initAdapter();

            }
        });
    }
}
