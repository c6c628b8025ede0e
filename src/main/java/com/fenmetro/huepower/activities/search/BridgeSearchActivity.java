/*
 * Finds bridges on the network, lists them, registers the app on the one the user picks, and then
 * sends the user on to the next screen. Search passes run back to back while a one-minute
 * ProgressUpdater ring fills, and each new bridge is added to the list the adapter shows. Picking
 * a bridge, or entering an IP in IPSearchActivity, calls registerOnBridge with bridgeListener, and
 * a tap ring counts down while authentication is pending. After registration, a bridge ping and
 * then one cache update decide, from the available lights, whether to finish with RESULT_OK, open
 * MainActivity or open SearchChooserActivity. The flags searchIsRunning and waitingForAuth carry
 * state between the main-thread runnables and the RxJava callbacks.
 */
package com.fenmetro.huepower.activities.search;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.fenmetro.huepower.HUEApplication;
import com.fenmetro.huepower.R;
import com.fenmetro.huepower.activities.BaseActivity;
import com.fenmetro.huepower.activities.MainActivity;
import com.fenmetro.huepower.adapters.BridgeAdapter;
import com.fenmetro.huepower.interfaces.BridgeActionListener;
import com.fenmetro.huepower.utils.AnalyticsHelper;
import com.fenmetro.huesdk.BridgePingFinishedListener;
import com.fenmetro.huesdk.OnRegisterOnBridgeListener;
import com.fenmetro.huesdk.cache.CacheUpdateListener;
import com.fenmetro.huesdk.data.bridge.BridgeData;
import com.fenmetro.huesdk.data.light.LightData;
import com.fenmetro.huesdk.utils.Logger;

import info.abdolahi.CircularMusicProgressBar;

import java.util.ArrayList;
import java.util.List;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class BridgeSearchActivity extends BaseActivity {
	private final Logger logger = Logger.create(BridgeSearchActivity.class);
    /**
     * Created during construction, so it is bound to the main looper; both progress runnables
     * therefore run on the main thread and may touch views directly.
     */
    private final Handler updateHandler = new Handler();
    /**
     * One minute; search passes keep restarting until ProgressUpdater sees this much time has
     * passed and clears searchIsRunning.
     */
    private final static long SEARCH_DURATION = 1 * 60 * 1000;
    /**
     * Used both as the registration timeout passed to registerOnBridge and as the length of the
     * tap progress ring in TapProgressUpdater, so the two stay in step.
     */
    private final static long TAP_TIMEOUT = 30 * 1000; // 30 seconds
    /**
     * Read from the intent; decides whether the up arrow stays visible once the flipper is back at
     * child 0.
     */
    private boolean showBack;
    public static final String SHOW_BACK_BUTTON = "show_back_button";
    public static final String IP_ADDRESS = "ip_address";
    /**
     * Cache callbacks can arrive again for a new add, so this keeps MainActivity from being
     * started more than once by this instance.
     */
    private boolean startedOnce = false;

    /**
     * Set by initSearch and cleared by ProgressUpdater after SEARCH_DURATION; startBridgeSearch
     * checks it in onCompleted to decide whether to run another pass.
     */
    private boolean searchIsRunning = false;
    /**
     * True only between onAuthenticationRequired and either onRegistered or the tap timeout.
     * TapProgressUpdater keeps reposting only while it is set.
     */
    private boolean waitingForAuth = false;

    /**
     * Tracks the size of bridges: it is reset to zero in initSearch and incremented on each add,
     * and it picks the singular or plural label.
     */
    private int bridgeCount = 0;

    /**
     * The bridge the retry button registers with again; it is set by a list tap or by an IP
     * lookup, and is null until one of those happens.
     */
    private BridgeData retryBridge;
    /**
     * Filled only by onNext of loadBridgeData; onCompleted uses null here to mean that no bridge
     * answered at the entered IP.
     */
    private BridgeData ipBridge;

    private ViewFlipper vfBridge;
    private TextView tvFoundBridgeCount;
    private TextView tvBridgesFoundText;
    private CircularMusicProgressBar progressBar, connectProgress;
    private RecyclerView bridgeRecycler;
    private Button btnSearchAgain, btnManage;
    private Button btnRetry;
    private LinearLayout layout;
    private Toolbar toolbar;
    /**
     * Index into R.array.status_bar_colors; 0 keeps the default bar colours, and the value is
     * passed on to IPSearchActivity so that screen matches.
     */
    private int colorIndex;

    private BridgeActionListener listener;

    private BridgeAdapter adapter;

    /**
     * The same list instance is handed to BridgeAdapter, so it is cleared and filled in place and
     * followed by notifyDataSetChanged rather than replaced.
     */
    private List<BridgeData> bridges = new ArrayList<>();
    /**
     * One listener instance serves both the first registration and every retry.
     */
    private OnRegisterOnBridgeListener bridgeListener;

    /**
     * Request code that onActivityResult matches to recognise the IP search result.
     */
    private static final int REQUEST_IP_SEARCH = 9000;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bridge_search;
    }

    /**
     * Views and listeners must be bound before initAdapter and initSearch run, and initAdapter
     * must precede initSearch because initSearch calls adapter.notifyDataSetChanged.
     */
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the SDK nothing below can work, so the screen is left unwired and no search is
        // started.
        if(hueSDK == null) {
            return;
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        showBack = getIntent().getBooleanExtra(SHOW_BACK_BUTTON, false);
        colorIndex = getIntent().getIntExtra("status_bar_color", 0);

        final int[] colors = getResources().getIntArray(R.array.status_bar_colors);
        // An index of 0 keeps the theme colours; the window colour setters exist only from
        // Lollipop on, hence the version check.
        if(colorIndex != 0) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(colors[colorIndex]);
                getWindow().setNavigationBarColor(colors[colorIndex]);
            }
        }

        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.title_connect_bridge);

            // At first the up arrow only closes the screen; manage and connectToSelectedBridge
            // later replace this navigation listener with flipper-aware ones.
            if(showBack) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
            }
        }

        layout = (LinearLayout) findViewById(R.id.bridge_selector_container);

        vfBridge = (ViewFlipper) findViewById(R.id.bridgeFlipper);
        tvFoundBridgeCount = (TextView) findViewById(R.id.foundBridgeCount);
        tvBridgesFoundText = (TextView) findViewById(R.id.tvBridgesFoundText);
        progressBar = (CircularMusicProgressBar) findViewById(R.id.searchProgress);
        connectProgress = (CircularMusicProgressBar) findViewById(R.id.connectProgress);
        bridgeRecycler = (RecyclerView) findViewById(R.id.bridgeRecycle);
        btnSearchAgain = (Button) findViewById(R.id.btnSearchAgain);
        btnManage = (Button) findViewById(R.id.btnManage);
        btnRetry = (AppCompatButton) findViewById(R.id.restartConnect);

        listener = new BridgeActionListener() {
            @Override
            public void onItemClick(BridgeData bridgeData) {
                // Stored before registering so the retry button has a target if the tap on the
                // bridge times out.
                retryBridge = bridgeData;
                connectToSelectedBridge(bridgeData, false);
                AnalyticsHelper.logClick("bridge_selected");
            }

            @Override
            public void onItemAlreadyConnected() {
                // Snackbars here are styled the same way throughout: the background is recoloured,
                // then the inner snackbar_text view gets the text colour.
                Snackbar snackbar = Snackbar.make(layout, "Already connected", Snackbar.LENGTH_SHORT);
                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                tv.setTextColor(getResources().getColor(R.color.snackbarText));
                snackbar.show();
            }
        };

        bridgeListener = new OnRegisterOnBridgeListener() {
            @Override
            public void onRegistered(String s) {
                // Clearing the flag ends the TapProgressUpdater chain at its next tick; search and
                // retry are then disabled so no second registration starts while the data loads.
                waitingForAuth = false;
                btnRetry.setVisibility(View.GONE);
                Snackbar snackbar = Snackbar.make(layout, R.string.connection_success, Snackbar.LENGTH_INDEFINITE);
                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                tv.setTextColor(getResources().getColor(R.color.snackbarText));
                snackbar.show();
                logger.debug("Registered on bridge");
                btnSearchAgain.setEnabled(false);
                btnRetry.setEnabled(false);
                // Set before refreshActiveBridgeList is called so a finish reported by that
                // refresh reaches it; it removes itself, then adds cacheUpdateListener, so the
                // light check follows the ping.
                hueSDK.setBridgePingFinishedListener(new BridgePingFinishedListener() {
                    @Override
                    public void onFinish(List<BridgeData> list) {
                        logger.debug("Bridge ping finished");
                        hueSDK.setBridgePingFinishedListener(null);
                        hueSDK.addCacheUpdateListener(cacheUpdateListener);
                    }
                });
                hueSDK.refreshActiveBridgeList();
            }

            @Override
            public void onAuthenticationRequired() {
                // Child 2 of the flipper is shown while the bridge waits for its button; -1 makes
                // TapProgressUpdater start timing from now.
                vfBridge.setDisplayedChild(2);
                waitingForAuth = true;
                updateHandler.post(new TapProgressUpdater(-1, updateHandler));
                // Retry stays disabled until TapProgressUpdater reaches 100%.
                inactivateAgainButton();
            }

            @Override
            public void onError() {

            }
        };

        // The search ring doubles as a manage button, but it is only enabled once
        // activateManageButton has run for a found bridge.
        progressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                manage();
            }
        });

        btnSearchAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Automatic restarts the whole search through initSearch, while Manual opens
                // IPSearchActivity, whose answer arrives in onActivityResult.
                AlertDialog.Builder builder = new AlertDialog.Builder(BridgeSearchActivity.this);
                builder.setTitle(R.string.search_again);
                builder.setMessage(R.string.choose_search);
                builder.setPositiveButton(R.string.automatic, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        initSearch();
                        AnalyticsHelper.logClick("bridge_search_again_automatic");
                    }
                });
                builder.setNegativeButton(R.string.manual, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showIPSearchDialog();
                        AnalyticsHelper.logClick("bridge_search_again_manual");
                    }
                });
                builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builder.show();
                AnalyticsHelper.logClick("bridge_search_again");
            }
        });

        btnManage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                manage();
                AnalyticsHelper.logClick("bridge_search_manage");
            }
        });

        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsHelper.logClick("bridge_search_retry");
                // Retry is enabled only when the tap ring reaches 100%, so it re-registers with
                // retryBridge using the same timeout and disables itself again at once.
                hueSDK.registerOnBridge(retryBridge, TAP_TIMEOUT, bridgeListener);
                inactivateAgainButton();
            }
        });

        initAdapter();
        initSearch();
        AnalyticsHelper.pageView("bridge_search");
    }

    /**
     * Advances the flipper one child, then rewires the up arrow: at child 0 it finishes, otherwise
     * it steps back one child and shows or hides the arrow according to showBack.
     */
    private void manage() {
        vfBridge.showNext();
        if(toolbar == null || getSupportActionBar() == null) {
            return;
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(vfBridge.getDisplayedChild() == 0) {
                    finish();
                } else {
                    vfBridge.showPrevious();
                }
                if(showBack) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setDisplayShowHomeEnabled(true);
                } else {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    getSupportActionBar().setDisplayShowHomeEnabled(false);
                }
            }
        });
        AnalyticsHelper.logClick("bridge_search_manage_2");
    }

    private void initAdapter() {

        // The adapter reads bridges directly, so only notifyDataSetChanged is needed after the
        // list changes.
        adapter = new BridgeAdapter(bridges, listener);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        bridgeRecycler.setLayoutManager(layoutManager);
        bridgeRecycler.setItemAnimator(new DefaultItemAnimator());
        bridgeRecycler.setAdapter(adapter);
    }

    /**
     * Resets the list and count, greys out the buttons and count, starts a fresh one-minute ring
     * with start time -1 (meaning now), and then the first search pass.
     */
    private void initSearch() {
        searchIsRunning = true;
        bridges.clear();
        bridgeCount = bridges.size();
        tvFoundBridgeCount.setText(String.valueOf(bridgeCount));
        adapter.notifyDataSetChanged();

        inactivateButtons();
        updateHandler.post(new ProgressUpdater(-1, updateHandler));
        startBridgeSearch();
    }

    private void inactivateButtons() {
        inactivateSearchButton();
        inactivateManageButton();
        inactiveText();
    }

    private void inactivateSearchButton() {
        btnSearchAgain.setEnabled(false);
    }

    private void inactivateManageButton() {
        btnManage.setEnabled(false);
        progressBar.setEnabled(false);
    }

    /**
     * Runs for each new bridge; colours the count with the accent colour and enables both manage
     * controls.
     */
    private void activateManageButton() {
        greenText();
        btnManage.setEnabled(true);
        progressBar.setEnabled(true);
    }

    private void inactivateAgainButton() {
        connectProgress.setEnabled(false);
        btnRetry.setEnabled(false);
    }

    /**
     * Starts registration first, so a missing toolbar or action bar only loses the custom up
     * navigation. When isManualSearch is true, up jumps straight to child 0. Otherwise it steps
     * back one child, for example from child 2 to child 1 with the arrow kept, then to child 0
     * where the arrow is hidden unless showBack is set; one more tap finishes.
     */
    private void connectToSelectedBridge(BridgeData bridgeData, final boolean isManualSearch) {
        hueSDK.registerOnBridge(bridgeData, TAP_TIMEOUT, bridgeListener);
        if(toolbar == null || getSupportActionBar() == null) {
            return;
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isManualSearch) {
                    if(vfBridge.getDisplayedChild() == 0) {
                        finish();
                    } else {
                        vfBridge.setDisplayedChild(0);
                    }

                    if(showBack) {
                        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                        getSupportActionBar().setDisplayShowHomeEnabled(true);
                    } else {
                        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                        getSupportActionBar().setDisplayShowHomeEnabled(false);
                    }
                } else {
                    if(vfBridge.getDisplayedChild() == 0) {
                        finish();
                    } else {
                        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                        getSupportActionBar().setDisplayShowHomeEnabled(true);
                        vfBridge.showPrevious();
                        if(vfBridge.getDisplayedChild() == 0) {
                            if(showBack) {
                                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                                getSupportActionBar().setDisplayShowHomeEnabled(true);
                            } else {
                                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                                getSupportActionBar().setDisplayShowHomeEnabled(false);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * One search pass using searchBridges(8), with the work on a new thread and the results on the
     * main thread. onCompleted chains a new pass while searchIsRunning holds, so passes run back
     * to back; once the flag clears, the current pass ends without a successor.
     */
    private void startBridgeSearch() {
        hueSDK.searchBridges(8)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .subscribe(new Observer<BridgeData>() {
                    @Override
                    public void onCompleted() {
                        if(searchIsRunning) {
                            startBridgeSearch();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // No new pass is chained here, so after an error the search stays stopped
                        // until the user starts it again.
                        logger.error("Error occurred while bridge search", e);
                    }

                    @Override
                    public void onNext(BridgeData data) {
                        // Later passes report the same bridges again; contains, which uses
                        // BridgeData equality, keeps each bridge listed once.
                        if(!bridges.contains(data)) {
                            bridges.add(data);
                            bridgeCount++;
                            activateManageButton();

                            // For example, after the first bridge the count is 1 and the singular
                            // text is used; a second distinct bridge switches to the plural text.
                            if (bridgeCount == 1) {
                                tvBridgesFoundText.setText(R.string.bridges_found_singular);
                            } else {
                                tvBridgesFoundText.setText(R.string.bridges_found_plural);
                            }

                            tvFoundBridgeCount.setText(String.valueOf(bridgeCount));

                            adapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    /**
     * The colour index travels along so the IP screen matches this one; the IP comes back under
     * IP_ADDRESS.
     */
    private void showIPSearchDialog() {
        Intent i = new Intent(this, IPSearchActivity.class);
        i.putExtra("status_bar_color", colorIndex);
        startActivityForResult(i, REQUEST_IP_SEARCH);
    }

    private void greenText(){
        tvFoundBridgeCount.setTextColor(getResources().getColor(R.color.colorAccent));
    }

    private void inactiveText(){
        tvFoundBridgeCount.setTextColor(Color.WHITE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful IP search that carries data is handled; the bridge at that IP is
        // loaded on a new thread, and the decision is made on the main thread in onCompleted.
        if(resultCode == RESULT_OK){
            if (requestCode == REQUEST_IP_SEARCH) {
                if (data != null) {
                    String ip = data.getStringExtra(IP_ADDRESS);
                    hueSDK.loadBridgeData(ip)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.newThread())
                            .subscribe(new Observer<BridgeData>() {
                                @Override
                                public void onCompleted() {
                                    if(ipBridge != null) {
                                        // A bridge that is already active is not registered again;
                                        // any other bridge goes through the manual path so that up
                                        // returns directly to child 0.
                                        if (hueSDK.getCacheManager().getActiveBridges().contains(ipBridge)) {
                                            Snackbar snackbar = Snackbar.make(layout, R.string.already_connected_bridge, Snackbar.LENGTH_SHORT);
                                            snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                                            TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                                            tv.setTextColor(getResources().getColor(R.color.snackbarText));
                                            snackbar.show();
                                        } else {
                                            connectToSelectedBridge(ipBridge, true);
                                        }
                                    } else {
                                        Snackbar snackbar = Snackbar.make(layout, R.string.no_bridge_on_ip, Snackbar.LENGTH_SHORT);
                                        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                                        TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                                        tv.setTextColor(getResources().getColor(R.color.snackbarText));
                                        snackbar.show();
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {
                                }

                                @Override
                                public void onNext(BridgeData data) {
                                    // Storing the bridge in retryBridge as well lets the retry
                                    // button work for a bridge found by IP.
                                    retryBridge = data;
                                    ipBridge = data;
                                }
                            });
                }
            }
        }
    }

    /**
     * Self-rescheduling one-second ticker: each run computes progress from the fixed startTime and
     * posts a new instance carrying that same start, so delays in posting do not distort the ring.
     */
    private class ProgressUpdater implements Runnable {
        private static final long DELAY_MS = 1000;
        private final Handler handler;
        private final long startTime;

        private ProgressUpdater(long startTime, Handler handler) {
            this.handler = handler;
            if (startTime < 0) {
                this.startTime = System.currentTimeMillis();
            } else {
                this.startTime = startTime;
            }
        }

        private void activateSearchButton() {
            btnSearchAgain.setEnabled(true);
        }

        @Override
        public void run() {
            long current = System.currentTimeMillis();
            long delta = current - startTime;

            // Progress is the elapsed fraction of SEARCH_DURATION, capped at 1; for example, 15000
            // ms elapsed gives 15000 / 60000 = 0.25, which is 25.
            int progress = (int)(Math.min(((float)(delta) / (float) SEARCH_DURATION), 1.0f) * 100);
            progressBar.setValue(progress);

            // It reaches 100 only once a full minute has elapsed, and only then may the user
            // search again.
            if(progress == 100) {
                activateSearchButton();
            }

            // At exactly 60000 ms one more tick is still posted; at about 61000 ms the chain ends
            // and the running search stops chaining passes.
            if (delta <= SEARCH_DURATION) {
                handler.postDelayed(new ProgressUpdater(startTime, handler), DELAY_MS);
            } else {
                searchIsRunning = false;
            }
        }
    }

    /**
     * Same ticker pattern over TAP_TIMEOUT for the bridge-button wait, but it reposts only while
     * waitingForAuth holds. For example, 12000 ms elapsed gives 12000 / 30000 = 0.4, which is 40.
     */
    private class TapProgressUpdater implements Runnable {
        private static final long DELAY_MS = 1000;
        private final Handler handler;
        private final long startTime;

        private TapProgressUpdater(long startTime, Handler handler) {
            this.handler = handler;
            if (startTime < 0) {
                this.startTime = System.currentTimeMillis();
            } else {
                this.startTime = startTime;
            }
        }

        private void activateAgainButton() {
            connectProgress.setEnabled(true);
            btnRetry.setEnabled(true);
        }

        @Override
        public void run() {
            long current = System.currentTimeMillis();
            long delta = current - startTime;

            int progress = (int)(Math.min(((float)(delta) / (float) TAP_TIMEOUT), 1.0f) * 100);
            connectProgress.setValue(progress);

            // Retry and its ring become usable only after the full 30 seconds; an earlier
            // registration stops the chain before this point.
            if(progress == 100) {
                activateAgainButton();
            }

            // Within the timeout the chain continues only while authentication is pending; past
            // it, the flag is cleared so later checks see no pending wait.
            if (delta <= TAP_TIMEOUT) {
                if(waitingForAuth) {
                    handler.postDelayed(new TapProgressUpdater(startTime, handler), DELAY_MS);
                }
            } else {
                waitingForAuth = false;
            }
        }
    }

    /**
     * Added only after the post-registration ping finishes and removed inside its first callback,
     * so it acts once per add. Without lights it opens SearchChooserActivity. With lights, it
     * returns RESULT_OK if the "active" preference is true; otherwise it starts MainActivity, at
     * most once, and finishes.
     */
    private CacheUpdateListener cacheUpdateListener = new CacheUpdateListener() {
        @Override
        public void onCacheUpdated() {
            logger.debug("waited for cache update");
           hueSDK.getCacheManager().getAvailableLights()
                   .subscribeOn(Schedulers.newThread())
                   .observeOn(AndroidSchedulers.mainThread())
                   .subscribe(new Action1<List<LightData>>() {
                       @Override
                       public void call(List<LightData> lightDataList) {
                           logger.debug("Lights available, light count: %d", lightDataList.size());
                           if(!lightDataList.isEmpty()) {
                               SharedPreferences sharedPreferences = HUEApplication.getInstance().getDefaultSharedPreferences();
                               if(sharedPreferences.getBoolean("active", false)) {
                                   setResult(RESULT_OK);
                                   finish();
                               } else {
                                   logger.debug("Main activity is not running");
                                   if(!startedOnce) {
                                       logger.debug("Starting main activity");
                                       startActivity(new Intent(BridgeSearchActivity.this, MainActivity.class));
                                       startedOnce = true;
                                   }
                                   finish();
                               }
                           } else {
                               startActivity(new Intent(BridgeSearchActivity.this, SearchChooserActivity.class));
                               finish();
                           }
                       }
                   });
            // The lights are delivered asynchronously, so removal happens right after subscribing,
            // before the result arrives, and later cache updates do not trigger this again.
            hueSDK.removeCacheUpdateListener(this);
        }
    };
}
