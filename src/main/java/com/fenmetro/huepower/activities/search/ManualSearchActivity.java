/*
 * Lets the user enter up to ten six-character light serial numbers, asks a bridge to search for
 * those devices, and lists the lights that turn up. Entries live in serialNumbers, which the list
 * adapter displays. Starting a search picks a bridge, either directly or through a chooser dialog
 * when several are active, records the currently available lights as a baseline, and arms a
 * 60-second timer. While the search flag is set, each cache update re-reads the available lights
 * and treats any unique id missing from the baseline as new. New lights can then be opened in a
 * rename fragment through the Manage toolbar item.
 */
package com.fenmetro.huepower.activities.search;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenmetro.huepower.Helpers;
import com.fenmetro.huepower.R;
import com.fenmetro.huepower.activities.BaseActivity;
import com.fenmetro.huepower.adapters.ManualSearchAdapter;
import com.fenmetro.huepower.fragments.LightRenameFragment;
import com.fenmetro.huepower.interfaces.DeviceRenameListener;
import com.fenmetro.huepower.interfaces.ManualListener;
import com.fenmetro.huepower.interfaces.RenameListener;
import com.fenmetro.huesdk.cache.CacheUpdateListener;
import com.fenmetro.huesdk.data.bridge.BridgeData;
import com.fenmetro.huesdk.data.light.LightData;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ManualSearchActivity extends BaseActivity {
    private ManualSearchAdapter manualSearchAdapter;
    private DeviceRenameListener deviceRenameListener;
    private LightRenameFragment lightRenameFragment;

    private EditText editText;
    private Button add, startSearch;
    private ProgressBar progressBar;
    private Toolbar toolbar;
    /**
     * Serial entries typed by the user, capped at ten by the add button and text watcher;
     * positions in this list are the positions passed to the adapter's notify calls.
     */
    private List<String> serialNumbers;
    /**
     * Lights discovered during this activity; it drives the Manage menu item and is handed to the
     * rename fragment.
     */
    private List<LightData> newlyFoundLights;
    /**
     * Baseline snapshot of available lights taken when a search starts, extended with each
     * discovery; used only to tell new unique ids from known ones.
     */
    private List<LightData> foundLightList;
    /**
     * True from the moment the baseline is captured until the timeout fires; cache updates outside
     * that window are ignored.
     */
    private boolean isSearchRunning;
    private LinearLayout linearLayout;
    /**
     * Menu item id for Manage, matched in onOptionsItemSelected.
     */
    private static final int MENU_MANAGE = 5;
    /**
     * Search window in milliseconds, i.e. 60 seconds.
     */
    private static final long TIMEOUT = 60000;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_manual_search;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        linearLayout = (LinearLayout) findViewById(R.id.manual_search_container);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.manual_recycler_view);
        editText = (EditText) findViewById(R.id.etSerial);
        add = (Button) findViewById(R.id.btnAddSerial);
        startSearch = (Button) findViewById(R.id.manual_search_button);
        progressBar = (ProgressBar) findViewById(R.id.manual_search_progress);
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.manual_search_title);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        int[] mColors = getResources().getIntArray(R.array.status_bar_colors);
        // Index into status_bar_colors chosen by the launching intent, falling back to 3 when the
        // extra is absent; the caller must pass an index within the array.
        int colorIndex = getIntent().getIntExtra("status_bar_color", 3);

        // Status and navigation bar colors can only be set from API 21 (Lollipop), so older
        // devices keep the theme colors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(mColors[colorIndex]);
            getWindow().setNavigationBarColor(mColors[colorIndex]);
        }

        // Stays disabled until the watcher sees exactly six characters.
        add.setEnabled(false);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Rows are stacked vertically, and change animations are turned off so updated rows redraw
        // in place without a crossfade.
        recyclerView.setLayoutManager(linearLayoutManager);
        ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        serialNumbers = new ArrayList<>();
        newlyFoundLights = new ArrayList<>();

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Once ten serials are stored the watcher leaves the button alone, so typing
                // cannot undo the cap set in the add handler; with 10 entries and 6 typed
                // characters, add stays disabled.
                if (serialNumbers.size() < 10) {
                    if (s.length() == 6) {
                        add.setEnabled(true);
                    } else {
                        add.setEnabled(false);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first add switches the adapter into add mode; starting the search clears it
                // again.
                if (!manualSearchAdapter.getAddMode()) {
                    manualSearchAdapter.setAddMode(true);
                }

                String string = editText.getText().toString();
                // The field is cleared before the check, so each click consumes whatever was
                // typed.
                editText.setText("");

                // Don't add empty string
                if (!Helpers.isStringEmpty(string)) {
                    serialNumbers.add(string);

                    // A size above nine means the tenth serial was just stored, so input is locked
                    // until an item is deleted.
                    if (serialNumbers.size() > 9) {
                        add.setEnabled(false);
                        editText.setEnabled(false);
                    }

                    // The new entry is always last, so its index is size minus one; for example,
                    // the third serial notifies position 2.
                    manualSearchAdapter.notifyItemInserted(serialNumbers.size() - 1);
                }
            }
        });

        startSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search is requested first. The progress bar then replaces the start button
                // and entry is locked, and only the timeout handler restores them.
                startSearchBySerials();

                manualSearchAdapter.setAddMode(false);
                startSearch.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);

                // Disable editing after start
                add.setEnabled(false);
                editText.setEnabled(false);
            }
        });

        ManualListener manualListener = new ManualListener() {
            @Override
            public void onItemDelete(int position) {
                // Removing by adapter position keeps the list and the displayed rows aligned.
                serialNumbers.remove(position);

                // If fewer than 10 values in list enable editing again
                if (serialNumbers.size() < 10) {
                    add.setEnabled(true);
                    editText.setEnabled(true);
                }

                manualSearchAdapter.notifyItemRemoved(position);
            }
        };

        deviceRenameListener = new DeviceRenameListener() {
            @Override
            public void onItemAlert(LightData lightData) {
                // Alert requests are forwarded to the SDK by the light's unique id.
                hueSDK.breathLight(lightData.getUniqueId(), false);
            }

            @Override
            public void onItemRename(int position, LightData lightData) {
                // The callback writes the new name into the rename fragment's adapter at the same
                // row position; lightRenameFragment is assigned in showLightRenameFragment, which
                // also hands this listener to the fragment.
                RenameListener renameListener = new RenameListener() {
                    @Override
                    public void onRename(String newName) {
                        lightRenameFragment.getAdapter().setLightName(position, newName);
                    }
                };

                showRenameDialog(lightData, renameListener);
            }
        };

        // serialNumbers is given to the adapter only after all listeners exist; the add and delete
        // handlers change this list and then notify the adapter by position.
        manualSearchAdapter = new ManualSearchAdapter(serialNumbers, manualListener);
        recyclerView.setAdapter(manualSearchAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registration is paired with removal in onPause, so discovery runs only while the
        // activity is in the foreground. A light that appears while paused can still be caught on
        // a later update, because comparison is against the baseline rather than the previous
        // update.
        if (hueSDK != null) {
            hueSDK.addCacheUpdateListener(cacheUpdateListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (hueSDK != null) {
            hueSDK.removeCacheUpdateListener(cacheUpdateListener);
        }
    }

    private void startSearchBySerials() {
        // There are three cases. With no active bridge, a persistent snackbar offers only an exit
        // action; several bridges open a chooser; exactly one starts the search directly with a
        // copy of the serials.
        List<BridgeData> activeBridges = hueSDK.getCacheManager().getActiveBridges();

        if (activeBridges.isEmpty()) {
            Snackbar snackbar = Snackbar.make(linearLayout, R.string.no_bridge_found,
                    Snackbar.LENGTH_INDEFINITE).setAction(R.string.exit, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ManualSearchActivity.this.finish();
                }
            });
            snackbar.setActionTextColor(Color.RED);
            snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
            // The snackbar's message view is looked up by the support library id so its text can
            // be recolored.
            TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(getResources().getColor(R.color.snackbarText));
            snackbar.show();
        } else if (activeBridges.size() > 1) {
            List<String> bridgeNameList = new ArrayList<>(serialNumbers);
            // open dialog, init search on selected bridge
            bridgeChooserDialog(bridgeNameList);
        } else {
            initSerialSearch(activeBridges.get(0), new ArrayList<>(serialNumbers));
        }
    }

    private void bridgeChooserDialog(List<String> serialNumbers) {
        // Bridges are fetched again here, and names are added in this list's order, so the clicked
        // row index `which` selects the same bridge.
        final List<BridgeData> bridgesList = hueSDK.getCacheManager().getActiveBridges();
        final List<String> dialogSerialList = serialNumbers;
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setTitle(R.string.choose_bridge_to_search_on);

        final ArrayAdapter<String> arrayAdapter =
                new ArrayAdapter<>(this, R.layout.select_dialog_item);
        for (int i = 0; i < bridgesList.size(); i++) {
            // The label falls back to the friendly name when the bridge name is empty.
            if (!Helpers.isStringEmpty(bridgesList.get(i).getName())) {
                arrayAdapter.add(bridgesList.get(i).getName());
            } else {
                arrayAdapter.add(bridgesList.get(i).getFriendlyName());
            }
        }

        builderSingle.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel and exit search
                dialog.dismiss();
                // Cancelling leaves the activity entirely rather than returning to serial entry.
                ManualSearchActivity.this.finish();
            }
        });

        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                initSerialSearch(bridgesList.get(which), dialogSerialList);
            }
        });

        builderSingle.show();
    }

    private void initSerialSearch(final BridgeData selectedBridge, List<String> serialNumbers) {
        // Serials are converted to the array form that addLightByDeviceId takes.
        final String[] serials = serialNumbers.toArray(new String[0]);

        // Available lights are read on a new thread and delivered on the main thread, because the
        // callback touches fields shared with the cache listener and creates the timeout Handler.
        hueSDK.getCacheManager().getAvailableLights()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<LightData>>() {
                    @Override
                    public void call(List<LightData> lightDatas) {
                        // The baseline is captured before the flag is set and the device search is
                        // issued, so lights already known are never reported as new; the bridge is
                        // addressed by its serial number.
                        foundLightList = new ArrayList<>(lightDatas);
                        isSearchRunning = true;
                        hueSDK.addLightByDeviceId(selectedBridge.getSerialNumber(), serials);
                        startTimeoutTimer();
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Manage appears only after at least one new light is found and while the rename view is
        // hidden; the invalidateOptionsMenu calls elsewhere make this check run again.
        if (!newlyFoundLights.isEmpty() &&
                findViewById(R.id.manual_rename_container).getVisibility() == View.GONE) {
            menu.add(Menu.NONE, MENU_MANAGE, Menu.NONE, R.string.manage)
                    .setIcon(R.drawable.ic_check)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_MANAGE:
                // Showing the fragment makes the rename container visible, so the invalidate that
                // follows removes the Manage item.
                showLightRenameFragment();
                invalidateOptionsMenu();
                if (toolbar != null && getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setDisplayShowHomeEnabled(true);
                    getSupportActionBar().setTitle(R.string.manage_devices);
                    // In the manage view, navigation closes the whole activity.
                    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ManualSearchActivity.this.finish();
                        }
                    });
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showLightRenameFragment() {
        // The fragment receives the new lights and the rename listener; the content and rename
        // containers swap visibility so only one shows.
        lightRenameFragment = LightRenameFragment.newInstance(newlyFoundLights,
                deviceRenameListener);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.manual_rename_container, lightRenameFragment);
        transaction.commit();
        findViewById(R.id.manual_content_container).setVisibility(View.GONE);
        findViewById(R.id.manual_rename_container).setVisibility(View.VISIBLE);
    }

    private void startTimeoutTimer() {
        // The Handler binds to the calling thread, which is the main thread when called from
        // initSerialSearch's subscriber, so the UI reset runs there after 60 seconds.
        new Handler().postDelayed(new Runnable() {
             @Override
             public void run() {
                // Clearing the flag stops the cache listener from adding lights, and the controls
                // return to entry mode.
                isSearchRunning = false;
                progressBar.setVisibility(View.GONE);
                startSearch.setVisibility(View.VISIBLE);
                add.setEnabled(true);
                editText.setEnabled(true);
             }
        }, TIMEOUT);
    }

    private CacheUpdateListener cacheUpdateListener = new CacheUpdateListener() {
        @Override
        public void onCacheUpdated() {
            // Each cache update re-reads all available lights rather than a delta, hence the
            // comparison against foundLightList.
            hueSDK.getCacheManager().getAvailableLights()
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<List<LightData>>() {
                        @Override
                        public void call(List<LightData> lightDatas) {
                            if (isSearchRunning) {
                                // For example, with baseline ids A and B, an update returning A, B
                                // and C adds only C to both lists, and a later update with A, B
                                // and C adds nothing because C is now in foundLightList.
                                for (LightData newLight : lightDatas) {
                                    boolean isInList = false;
                                    for (LightData oldLight : foundLightList) {
                                        if (oldLight.getUniqueId().equals(newLight.getUniqueId())) {
                                            isInList = true;
                                            break;
                                        }
                                    }
                                    if (!isInList) {
                                        // Invalidating lets the Manage item appear once
                                        // newlyFoundLights is non-empty; the light is passed to
                                        // setLightToDefault before being recorded.
                                        invalidateOptionsMenu();
                                        hueSDK.setLightToDefault(newLight);
                                        foundLightList.add(newLight);
                                        newlyFoundLights.add(newLight);
                                        manualSearchAdapter.addNewLight(newLight);
                                    }
                                }
                            }
                        }
                    });
        }
    };
}
