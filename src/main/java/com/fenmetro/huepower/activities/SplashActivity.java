/*
 * Startup screen that initializes the SDK, then on each resume checks Wi-Fi and, when connected,
 * asks the SDK to refresh the active bridge list. When that ping finishes it opens bridge search
 * if the cache holds no active bridge, or the main screen otherwise, and closes itself. The cache
 * and ping listeners are attached in onResume and detached in onPause, so callbacks reach only the
 * visible screen. Without Wi-Fi, an indefinite snackbar offers a retry that repeats the check.
 */
package com.fenmetro.huepower.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenmetro.huepower.HUEApplication;
import com.fenmetro.huepower.R;
import com.fenmetro.huepower.activities.search.BridgeSearchActivity;
import com.fenmetro.huepower.utils.AnalyticsHelper;
import com.fenmetro.huesdk.BridgePingFinishedListener;
import com.fenmetro.huesdk.HueSDK;
import com.fenmetro.huesdk.cache.CacheUpdateListener;
import com.fenmetro.huesdk.data.bridge.BridgeData;

import java.util.List;

public class SplashActivity extends AppCompatActivity {

    private HueSDK hueSDK;

    RelativeLayout splashLayout;

    boolean bridgePingFinished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // The SDK has to be initialized before getSdk is read and before onResume uses it.
        HUEApplication.getInstance().initSdk();
        hueSDK = HUEApplication.getInstance().getSdk();
        splashLayout = (RelativeLayout) findViewById(R.id.splashLayout);
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorFragmentBackground));
            getWindow().setNavigationBarColor(getResources().getColor(R.color.colorFragmentBackground));
        }
        AnalyticsHelper.appStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        hueSDK.removeCacheUpdateListener(cacheUpdateListener);
        // Clearing the ping listener means a refresh that finishes while paused does not navigate
        // away.
        hueSDK.setBridgePingFinishedListener(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        hueSDK.addCacheUpdateListener(cacheUpdateListener);
        checkIsWifiOnAndConnected();
    }

    private void checkIsWifiOnAndConnected() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (wifiInfo.isConnected()) {
            refreshBridgeList();
        } else {
            // LENGTH_INDEFINITE keeps the bar until the user taps retry, which reruns this check
            // and shows a new bar if Wi-Fi is still off.
            Snackbar snackbar = Snackbar.make(splashLayout, R.string.wifi_off, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.retry, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    checkIsWifiOnAndConnected();
                                }
                            }
                    );
            snackbar.setActionTextColor(Color.RED);
            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
            TextView snackbarText = (TextView) snackbarView.findViewById(android.support.design.R.id.snackbar_text);
            snackbarText.setTextColor(getResources().getColor(R.color.snackbarText));

            snackbar.show();

        }
    }

    private void refreshBridgeList() {

        hueSDK.setBridgePingFinishedListener(new BridgePingFinishedListener() {
            @Override
            public void onFinish(List<BridgeData> bridges) {
                // One-shot: the listener unregisters itself first, so a later ping cannot route
                // again.
                hueSDK.setBridgePingFinishedListener(null);
                // Routing reads the cache's active bridges, not the list passed to this callback.
                if (hueSDK.getCacheManager().getActiveBridges().size()==0) {
                    startBridgeConnect();
                } else {
                    startMainActivity();
                }
                finish();
            }
        });

        hueSDK.refreshActiveBridgeList();
    }


    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so pressing back on the next screen
        // does not return here.
        finish();
    }

    private void startBridgeConnect() {
        Intent intent = new Intent(this, BridgeSearchActivity.class);
        startActivity(intent);
        finish();
    }

    private CacheUpdateListener cacheUpdateListener = new CacheUpdateListener() {
        @Override
        public void onCacheUpdated() {
            if (bridgePingFinished) {
                refreshBridgeList();
            }
        }
    };
}
