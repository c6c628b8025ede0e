/*
 * Runs a timed search for new lights on a bridge. It takes a snapshot of the current light list,
 * asks the SDK to search, and then checks each cache update against that snapshot to count and
 * collect lights that have appeared. A ProgressUpdater, reposted every second on a main-thread
 * Handler, moves the circular progress bar across SEARCH_DURATION and clears searchIsRunning when
 * time is up; once that flag is clear, the cache listener stops counting. Newly found lights
 * collect in newlyFoundLights, which controls the Manage menu item and feeds a LightRenameFragment
 * that is swapped into the rename container. A search can be restarted automatically or handed to
 * ManualSearchActivity, and a chooser dialog picks the target bridge when several are active.
 */
package com.fenmetro.huepower.activities.search;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenmetro.huepower.HUEApplication;
import com.fenmetro.huepower.Helpers;
import com.fenmetro.huepower.R;
import com.fenmetro.huepower.activities.BaseActivity;
import com.fenmetro.huepower.activities.MainActivity;
import com.fenmetro.huepower.fragments.LightRenameFragment;
import com.fenmetro.huepower.interfaces.DeviceRenameListener;
import com.fenmetro.huepower.interfaces.RenameListener;
import com.fenmetro.huepower.utils.AnalyticsHelper;
import com.fenmetro.huesdk.cache.CacheUpdateListener;
import com.fenmetro.huesdk.data.bridge.BridgeData;
import com.fenmetro.huesdk.data.light.LightData;
import com.fenmetro.huesdk.utils.Logger;

import info.abdolahi.CircularMusicProgressBar;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class AutomaticSearchActivity extends BaseActivity {

    private static final Logger logger = Logger.create(AutomaticSearchActivity.class);
    /**
     * 60,000 ms, one minute; ProgressUpdater divides elapsed time by this to get a 0 to 100
     * progress value.
     */
    public static final long SEARCH_DURATION = 1000 * 60;
    /**
     * Menu item id for the Manage action, matched in onOptionsItemSelected.
     */
    private static final int MENU_MANAGE = 5;
    private LinearLayout lightSearchContainer;
    private CircularMusicProgressBar progressBar;
    private Button btnSearchAgain, btnManage;
    private TextView tvFoundLightCount, tvFoundLightsText, tvStartLightCount;
    /**
     * Set just before the SDK search is requested and cleared by ProgressUpdater once elapsed time
     * passes SEARCH_DURATION. While it is set, startLightSearch refuses to start another search;
     * while it is clear, the cache listener ignores updates.
     */
    private boolean searchIsRunning = false;
    /**
     * Light count before the search began; the cache listener subtracts it from the current count
     * to get the number found.
     */
    private int startingLightCount;
    /**
     * Every light already seen, matched by unique id; replaced with a fresh copy of the cache list
     * each time a search is set up, then grown by the cache listener.
     */
    private List<LightData> foundLightList;
    private LightRenameFragment lightRenameFragment;
    private DeviceRenameListener deviceRenameListener;
    private CacheUpdateListener cacheUpdateListener;
    /**
     * Lights that appeared while this screen was open; only ever appended to, so it keeps lights
     * from earlier runs when the search is repeated.
     */
    private List<LightData> newlyFoundLights;
    private Toolbar toolbar;
    /**
     * Index into the status_bar_colors array, forwarded to ManualSearchActivity so that screen
     * uses the same colors.
     */
    private int colorIndex;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Manage shows only after at least one new light exists and while the rename screen is
        // hidden; the invalidateOptionsMenu calls in the listener, manageLights and onBackPressed
        // make this run again.
        if (!newlyFoundLights.isEmpty() && findViewById(R.id.automatic_rename_container).getVisibility() == View.GONE) {
            menu.add(0, MENU_MANAGE, 0, R.string.manage)
                    .setIcon(R.drawable.ic_check)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == MENU_MANAGE) {
            SharedPreferences preferences = HUEApplication.getInstance().getDefaultSharedPreferences();
            // With the stored "active" flag set, the caller gets RESULT_OK; otherwise MainActivity
            // is started. Either way this screen closes.
            if (preferences.getBoolean("active", false)) {
                setResult(RESULT_OK);
                finish();
            } else {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extra defaults to 0. Index 0 leaves the status bar as it is and only sets the
        // navigation bar to colorPrimaryDark.
        colorIndex = getIntent().getIntExtra("status_bar_color", 0);
        int[] colors = getResources().getIntArray(R.array.status_bar_colors);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
		// Window status and navigation bar colors can only be set from API 21 on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (colorIndex != 0) {
                getWindow().setStatusBarColor(colors[colorIndex]);
                getWindow().setNavigationBarColor(colors[colorIndex]);
            } else {
                getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimaryDark));
            }
		}
        setSupportActionBar(toolbar);

		if (toolbar != null && getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.title_light_search);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        lightSearchContainer = (LinearLayout) findViewById(R.id.lightSearchContainer);
        progressBar = (CircularMusicProgressBar) findViewById(R.id.searchProgress);
        btnSearchAgain = (Button) findViewById(R.id.btnSearchAgain);
        btnManage = (Button) findViewById(R.id.btnManage);
        tvFoundLightCount = (TextView) findViewById(R.id.foundLightCount);
        tvFoundLightsText = (TextView) findViewById(R.id.foundLightsText);
        tvStartLightCount = (TextView) findViewById(R.id.search_lights_start_count);

        // Created before the hueSDK check because onCreateOptionsMenu reads it even when the
        // activity finishes straight away.
        newlyFoundLights = new ArrayList<>();

        // Buttons stay disabled until a light is found or the progress reaches 100.
        hideAllButtons();

        // Without an SDK instance nothing can be searched, so the screen closes before any
        // listener is registered.
        if (hueSDK == null) {
            finish();
        } else {
            cacheUpdateListener = new CacheUpdateListener() {
                @Override
                public void onCacheUpdated() {
                    // Each cache update reloads the light list on a new thread and delivers it on
                    // the main thread, where the views are updated.
                    hueSDK.getCacheManager().getAvailableLights()
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<List<LightData>>() {
                                @Override
                                public void call(List<LightData> lights) {
                                    if (searchIsRunning) {
                                        // Example: 3 lights at the start and 5 now gives a diff of
                                        // 2, the plural text, green count text and an enabled
                                        // Manage button.
                                        int lightDiff = lights.size() - startingLightCount;
                                        tvFoundLightCount.setText(String.valueOf(lightDiff));

                                        if (lightDiff > 0) {
                                            if (lightDiff == 1) {
                                                tvFoundLightsText.setText(R.string.lights_found_singular);
                                            } else {
                                                tvFoundLightsText.setText(R.string.lights_found_plural);
                                            }

                                            greenText();
                                            btnManage.setEnabled(true);
                                        }

                                        // A light whose unique id is not yet in foundLightList
                                        // counts as new exactly once. Adding it to foundLightList
                                        // stops later cache updates from adding it again.
                                        for (LightData light : lights) {
                                            boolean contains = false;
                                            for (LightData knownLight : foundLightList) {
                                                if (knownLight.getUniqueId().equals(light.getUniqueId())) {
                                                    contains = true;
                                                    break;
                                                }
                                            }
                                            if (!contains) {
                                                btnManage.setEnabled(true);
                                                // Each new light is passed to setLightToDefault as
                                                // soon as it is seen.
                                                hueSDK.setLightToDefault(light);
                                                foundLightList.add(light);
                                                newlyFoundLights.add(light);
                                                // Rebuilds the menu so the Manage item can appear.
                                                invalidateOptionsMenu();
                                            }
                                        }
                                    }
                                }
                            });

                }
            };
            // Removed again in onDestroy.
            hueSDK.addCacheUpdateListener(cacheUpdateListener);

            progressBar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The progress bar works as a second Manage button, but only once Manage is
                    // enabled: when a light is found or the timer completes.
                    if (btnManage.isEnabled()) {
                        if (newlyFoundLights.isEmpty()) {
                            finish();
                        } else {
                            manageLights();
                        }
                    }

                }
            });
            btnSearchAgain.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showSearchModeSelectorDialog(false);
                    AnalyticsHelper.logClick("light_search_again");
                }
            });
            btnManage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (newlyFoundLights.isEmpty()) {
                        finish();
                    } else {
                        manageLights();
                    }
                    AnalyticsHelper.logClick("light_search_manage");
                }
            });

            // Handed to the rename fragment. A rename writes the new name into the fragment's
            // adapter at the item's position, and an alert makes the light breathe.
            deviceRenameListener = new DeviceRenameListener() {
                @Override
                public void onItemRename(final int position, final LightData lightData) {
                    RenameListener listener = new RenameListener() {
                        @Override
                        public void onRename(String s) {
                            // lightRenameFragment is assigned in manageLights before the fragment
                            // exists to call back here.
                            lightRenameFragment.getAdapter().setLightName(position, s);
                        }
                    };

                    showRenameDialog(lightData, listener);
                }

                @Override
                public void onItemAlert(LightData lightData) {
                    hueSDK.breathLight(lightData.getUniqueId(), false);
                }
            };

            // Must not be null before any cache update is processed; getAvailableLights later
            // replaces it with a snapshot on the main thread.
            foundLightList = new ArrayList<>();
            hideAllButtons();
            // Asynchronous: the snapshot, the bridge choice and the search start all happen in
            // later callbacks.
            initSearch();

            AnalyticsHelper.pageView("light_search");
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_automatic_search;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (hueSDK != null) {
            // Unregisters so the SDK stops calling into this destroyed activity; the listener
            // holds a reference to this activity's views.
            hueSDK.removeCacheUpdateListener(cacheUpdateListener);
        }
    }

    @Override
    public void onBackPressed() {
        // Back from the rename screen pops the fragment and brings back the search view and title;
        // any other back press follows the default behavior.
        if (findViewById(R.id.automatic_rename_container).getVisibility() == View.VISIBLE
                && getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            findViewById(R.id.automatic_container).setVisibility(View.VISIBLE);
            findViewById(R.id.automatic_rename_container).setVisibility(View.GONE);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(R.string.title_light_search);
            }
            invalidateOptionsMenu();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shows the rename fragment for all newly found lights. The back stack entry lets
     * onBackPressed return to the search view, while the toolbar's up arrow still closes the whole
     * activity.
     */
    private void manageLights() {
        lightRenameFragment = LightRenameFragment.newInstance(newlyFoundLights, deviceRenameListener);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.addToBackStack(null);
        ft.replace(R.id.automatic_rename_container, lightRenameFragment);
        ft.commit();
        findViewById(R.id.automatic_container).setVisibility(View.GONE);
        findViewById(R.id.automatic_rename_container).setVisibility(View.VISIBLE);
        if (toolbar != null && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(R.string.manage_devices);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
        }
        invalidateOptionsMenu();
    }

    /**
     * Each run measures from a fixed startTime, so late or slow posts do not add drift. It reposts
     * a new instance with the same start every second until time runs out.
     */
    private class ProgressUpdater implements Runnable {

        private static final long DELAY_MS = 1000;
        private final long startTime;
        private final Handler handler;

        /**
         * A negative startTime means "start now"; both callers pass -1.
         */
        private ProgressUpdater(final long startTime, Handler handler) {
            this.handler = handler;
            if (startTime < 0) {
                this.startTime = System.currentTimeMillis();
            } else {
                this.startTime = startTime;
            }
        }

        @Override
        public void run() {
            long currentTime = System.currentTimeMillis();
            long diff = currentTime - startTime;
            // Example: 30,000 ms elapsed gives 0.5, shown as 50; anything past 60,000 ms is capped
            // at 1.0, shown as 100.
            float value = Math.min((float) diff / SEARCH_DURATION, 1.0f);
            int prog = (int) (value * 100);
            progressBar.setValue(prog);
            // At 100 both buttons are enabled. With no new lights, Manage is relabelled OK, and
            // its click handler then simply closes the screen.
            if (prog == 100) {
                if (newlyFoundLights.isEmpty()) {
                    btnManage.setText(R.string.ok);
                }
                showAllButtons();
            }

            // Progress reaches 100 at 60,000 ms, but reposting stops only once elapsed time is
            // greater than that, so the final tick at 100 can run more than once.
            if (diff > SEARCH_DURATION) {
                searchIsRunning = false;
            } else {
                handler.postDelayed(new ProgressUpdater(startTime, handler), DELAY_MS);
            }
        }

        private void showAllButtons() {
            btnManage.setEnabled(true);
            btnSearchAgain.setEnabled(true);
        }
    }

    /**
     * Takes a snapshot like getAvailableLights, then asks the SDK to add one light by the given
     * serial on the chosen bridge, timed by the same ProgressUpdater.
     */
    private void initSerialSearch(final BridgeData bridgeData, final String serial) {

        hueSDK.getCacheManager().getAvailableLights()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<LightData>>() {
                    @Override
                    public void call(List<LightData> lights) {
                        foundLightList = new ArrayList<>(lights);
                        startingLightCount = foundLightList.size();
                        tvFoundLightCount.setText("0");
                        searchIsRunning = true;
                        hueSDK.addLightByDeviceId(bridgeData.getSerialNumber(), serial);

                        Handler handler = new Handler();
                        Runnable runnable = new ProgressUpdater(-1, handler);
                        handler.post(runnable);
                    }
                });

        // Runs straight away, before the asynchronous snapshot callback above.
        hideAllButtons();
    }

    private void initSearch() {
        if (hueSDK != null) {
            getAvailableLights();
        }
    }

    /**
     * Takes a snapshot of the currently known lights, shows their count, and then lets
     * startLightSearch pick a bridge.
     */
    private void getAvailableLights() {

        hueSDK.getCacheManager().getAvailableLights()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<LightData>>() {
                    @Override
                    public void call(List<LightData> lights) {
                        foundLightList = new ArrayList<>(lights);
                        startingLightCount = foundLightList.size();
                        // The count is wrapped in a font tag so Html.fromHtml shows it in color
                        // inside the formatted string.
                        String startCount = getResources().getString(R.string.search_already_connected, "<font color=" + "#28E870>" + startingLightCount + "</font>");
                        tvStartLightCount.setText(Html.fromHtml(startCount));
                        tvFoundLightCount.setText("0");
                        startLightSearch(null);
                    }
                });
    }

    private void hideAllButtons() {
        btnManage.setEnabled(false);
        btnSearchAgain.setEnabled(false);
    }

    private void greenText() {
        int green = getResources().getColor(R.color.colorAccent);

        tvFoundLightCount.setTextColor(green);
    }

    private void showSerialSearch() {
        Intent serialIntent = new Intent(this, ManualSearchActivity.class);
        serialIntent.putExtra("status_bar_color", colorIndex);
        startActivity(serialIntent);
        finish();
    }

    /**
     * With closeOnCancel true, Cancel closes the activity and the dialog cannot be dismissed by
     * back or an outside tap; with false, Cancel only dismisses it.
     */
    private void showSearchModeSelectorDialog(final boolean closeOnCancel) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(R.string.title_light_search);
        adb.setMessage(R.string.choose_search);
        adb.setPositiveButton(R.string.automatic,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        // Resets the screen before a new run: buttons disabled, the label back to
                        // Manage in case it became OK, and white count text.
                        hideAllButtons();
                        btnManage.setText(R.string.manage);
                        tvFoundLightCount.setTextColor(Color.WHITE);
                        initSearch();
                        AnalyticsHelper.logClick("light_search_automatic");
                    }
                });
        adb.setNegativeButton(R.string.manual,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        showSerialSearch();
                        AnalyticsHelper.logClick("light_search_again_serial");
                    }
                });
        adb.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                if (closeOnCancel) {
                    finish();
                }

                dialog.dismiss();
            }
        });
        adb.setCancelable(!closeOnCancel);
        adb.show();
    }

    /**
     * With no bridge given, one is chosen from the active bridges: none shows an indefinite Exit
     * snackbar, several open the chooser, and exactly one recurses with that bridge.
     */
    private void startLightSearch(final BridgeData bridgeData) {

        if (searchIsRunning) {
            logger.debug("Search is already running");
            return;
        }

        if (bridgeData == null) {
            List<BridgeData> bridges = hueSDK.getCacheManager().getActiveBridges();

            if (bridges.isEmpty()) {
                Snackbar snackbar = Snackbar.make(lightSearchContainer, R.string.no_bridge_found, Snackbar.LENGTH_INDEFINITE).setAction(R.string.exit, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                snackbar.setActionTextColor(Color.RED);
                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                TextView txt = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                txt.setTextColor(getResources().getColor(R.color.snackbarText));
                snackbar.show();
            } else if (bridges.size() > 1) {
                bridgeChooserDialog(false, null);
            } else {
                startLightSearch(bridges.get(0));
            }
        } else {
            // Takes the light count again for this run, and sets searchIsRunning before asking for
            // the search so that updates arriving during it are counted.
            hueSDK.getCacheManager().getAvailableLights()
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<List<LightData>>() {
                        @Override
                        public void call(List<LightData> lights) {
                            startingLightCount = lights.size();
                            searchIsRunning = true;
                            hueSDK.searchForLights(bridgeData.getSerialNumber());

                            Handler handler = new Handler();
                            Runnable runnable = new ProgressUpdater(-1, handler);
                            handler.post(runnable);
                        }
                    });
        }
    }

    /**
     * Adds one adapter row per bridge in list order, so the tapped row index is also the
     * bridgesList index. A row shows the name, or the friendly name when the name is empty. Cancel
     * closes the activity.
     */
    private void bridgeChooserDialog(final boolean isManualSearch, final String serial) {
        final List<BridgeData> bridgesList = hueSDK.getCacheManager().getActiveBridges();

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.choose_bridge_to_search_on);

        final ArrayAdapter<String> dialogLvAdapter = new ArrayAdapter<String>(this, R.layout.select_dialog_item);

        for (int i = 0; i < bridgesList.size(); ++i) {
            if (!Helpers.isStringEmpty(bridgesList.get(i).getName())) {
                dialogLvAdapter.add(bridgesList.get(i).getName());
            } else {
                dialogLvAdapter.add(bridgesList.get(i).getFriendlyName());
            }
        }

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });

        // isManualSearch chooses between adding one light by serial and a full search on the
        // chosen bridge.
        alert.setAdapter(dialogLvAdapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int index) {
                if (isManualSearch) {
                    initSerialSearch(bridgesList.get(index), serial);
                } else {
                    startLightSearch(bridgesList.get(index));
                }
            }
        });

        alert.show();
    }
}
