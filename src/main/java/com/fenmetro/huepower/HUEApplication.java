/*
 * Application subclass that keeps a static handle on itself, holds fixed lookup tables from device
 * model ID strings to drawable resources, and owns a lazily built HueSDK. onCreate turns off SDK
 * logging, initializes analytics and registers activity lifecycle callbacks. Those callbacks count
 * started activities and, on the first start and the last stop, flip a static foreground flag and
 * push the same state into the SDK. They reach the SDK through getSdk, which creates it on first
 * use. Other code reaches this shared state through getInstance, getSdk and isInForeground.
 */
package com.fenmetro.huepower;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;

import com.google.common.collect.ImmutableMap;
import com.google.firebase.crash.FirebaseCrash;
import com.fenmetro.huepower.utils.AnalyticsHelper;
import com.fenmetro.huesdk.HueSDK;
import com.fenmetro.huesdk.utils.Logger;
import com.fenmetro.huesdk.utils.RemoteLogger;

import java.util.Map;

public class HUEApplication extends MultiDexApplication {
    public static final int STROKE_WIDTH = 1;
    public static final float MINIMUM_TURN_ON_VALUE = 0.25f;
    public static final long ANALOG_SLIDER_RELEASE_DURATION = 400L;

    /**
     * Assigned in onCreate, so getInstance returns null if it is called before the system has run
     * onCreate.
     */
    private static HUEApplication mInstance;

    public static HUEApplication getInstance() {
        return mInstance;
    }

    /**
     * Icon drawable per model ID string; get returns null for any model ID not listed, so callers
     * must handle unknown models. Guava's builder throws IllegalArgumentException from build on a
     * repeated key, which here would fail class initialization, so each model ID may appear only
     * once. Keep it in step with modelIdToPixel, which lists the same model IDs in the same order.
     */
    public static final Map<String, Integer> modelIdToIcon = new ImmutableMap.Builder<String, Integer>()
            .put("LCT001", R.drawable.ic_lamp)
            .put("LCT007", R.drawable.ic_lamp)
            .put("LCT010", R.drawable.ic_lamp)
            .put("LCT014", R.drawable.ic_lamp)
            .put("LTW001", R.drawable.ic_lamp)
            .put("LTW004", R.drawable.ic_lamp)
            .put("LTW010", R.drawable.ic_lamp)
            .put("LTW015", R.drawable.ic_lamp)
            .put("LWB004", R.drawable.ic_lamp)
            .put("LWB006", R.drawable.ic_white_lamp)
            .put("LWB007", R.drawable.ic_lamp)
            .put("LLM001", R.drawable.ic_lamp)
            .put("LLM010", R.drawable.ic_lamp)
            .put("LLM011", R.drawable.ic_lamp)
            .put("LLM012", R.drawable.ic_lamp)
            .put("LCT002", R.drawable.ic_br30)
            .put("LCT011", R.drawable.ic_br30)
            .put("LTW011", R.drawable.ic_br30)
            .put("LCT003", R.drawable.ic_gu10)
            .put("LTW013", R.drawable.ic_gu10)
            .put("LTW014", R.drawable.ic_gu10)
            .put("LLC005", R.drawable.ic_bloom)
            .put("LLC007", R.drawable.ic_bloom)
            .put("LLC011", R.drawable.ic_bloom)
            .put("LLC012", R.drawable.ic_bloom)
            .put("LLC014", R.drawable.ic_aura)
            .put("LLC013", R.drawable.ic_storylight)
            .put("LLC020", R.drawable.ic_go)
            .put("LWB010", R.drawable.ic_white_lamp)
            .put("LWB014", R.drawable.ic_white_lamp)
            .put("LLC010", R.drawable.ic_iris)
            .put("LLC006", R.drawable.ic_iris)
            .put("LST001", R.drawable.ic_lightstrip)
            .put("LST002", R.drawable.ic_lightstrip)
            .put("HBL001", R.drawable.ic_beyond_ceiling_pendant_table)
            .put("HBL002", R.drawable.ic_beyond_ceiling_pendant_table)
            .put("HBL003", R.drawable.ic_beyond_ceiling_pendant_table)
            .put("HIL001", R.drawable.ic_impulse)
            .put("HIL002", R.drawable.ic_impulse)
            .put("HEL001", R.drawable.ic_entity)
            .put("HEL002", R.drawable.ic_entity)
            .put("HML001", R.drawable.ic_phoenix_ceiling)
            .put("HML002", R.drawable.ic_phoenix_ceiling)
            .put("HML003", R.drawable.ic_phoenix_ceiling)
            .put("HML004", R.drawable.ic_phoenix_ceiling)
            .put("HML005", R.drawable.ic_phoenix_ceiling)
            .put("HML006", R.drawable.ic_phoenix_down)
            .put("LTP003", R.drawable.ic_pendant_square)
            .put("LTP002", R.drawable.ic_pendant_round)
            .put("LTD003", R.drawable.ic_pendant_round)
            .put("LTP001", R.drawable.ic_pendant_oval)
            .put("LDF002", R.drawable.ic_ceiling_square)
            .put("LTF002", R.drawable.ic_ceiling_square)
            .put("LTF001", R.drawable.ic_ceiling_square)
            .put("LTC001", R.drawable.ic_ceiling_square)
            .put("LTC002", R.drawable.ic_ceiling_square)
            .put("LDF001", R.drawable.ic_ceiling_square)
            .put("LTC003", R.drawable.ic_ceiling_round)
            .put("LTD001", R.drawable.ic_ceiling_round)
            .put("LTD002", R.drawable.ic_ceiling_round)
            .put("LDD002", R.drawable.ic_floor)
            .put("LDT001", R.drawable.ic_heisenberg)
            .put("MWM001", R.drawable.ic_heisenberg)
            .put("SWT001", R.drawable.ic_tap)
            .put("RWL021", R.drawable.ic_hds)
            .put("SML001", R.drawable.ic_motion_sensor)
            .build();

    /**
     * Pixel-style drawable per model ID, keyed by the same IDs as modelIdToIcon; the same
     * null-on-missing and no-repeated-key rules apply.
     */
    public static final Map<String, Integer> modelIdToPixel = new ImmutableMap.Builder<String, Integer>()
            .put("LCT001", R.drawable.pixel_lamp)
            .put("LCT007", R.drawable.pixel_lamp)
            .put("LCT010", R.drawable.pixel_lamp)
            .put("LCT014", R.drawable.pixel_lamp)
            .put("LTW001", R.drawable.pixel_lamp)
            .put("LTW004", R.drawable.pixel_lamp)
            .put("LTW010", R.drawable.pixel_lamp)
            .put("LTW015", R.drawable.pixel_lamp)
            .put("LWB004", R.drawable.pixel_lamp)
            .put("LWB006", R.drawable.pixel_white_lamp)
            .put("LWB007", R.drawable.pixel_lamp)
            .put("LLM001", R.drawable.pixel_lamp)
            .put("LLM010", R.drawable.pixel_lamp)
            .put("LLM011", R.drawable.pixel_lamp)
            .put("LLM012", R.drawable.pixel_lamp)
            .put("LCT002", R.drawable.pixel_br30)
            .put("LCT011", R.drawable.pixel_br30)
            .put("LTW011", R.drawable.pixel_br30)
            .put("LCT003", R.drawable.pixel_gu10)
            .put("LTW013", R.drawable.pixel_gu10)
            .put("LTW014", R.drawable.pixel_gu10)
            .put("LLC005", R.drawable.pixel_bloom)
            .put("LLC007", R.drawable.pixel_bloom)
            .put("LLC011", R.drawable.pixel_bloom)
            .put("LLC012", R.drawable.pixel_bloom)
            .put("LLC014", R.drawable.pixel_aura)
            .put("LLC013", R.drawable.pixel_storylight)
            .put("LLC020", R.drawable.pixel_go)
            .put("LWB010", R.drawable.pixel_white_lamp)
            .put("LWB014", R.drawable.pixel_white_lamp)
            .put("LLC010", R.drawable.pixel_iris)
            .put("LLC006", R.drawable.pixel_iris)
            .put("LST001", R.drawable.pixel_lightstrip)
            .put("LST002", R.drawable.pixel_lightstrip)
            .put("HBL001", R.drawable.pixel_beyond_ceiling_pendant_table)
            .put("HBL002", R.drawable.pixel_beyond_ceiling_pendant_table)
            .put("HBL003", R.drawable.pixel_beyond_ceiling_pendant_table)
            .put("HIL001", R.drawable.pixel_impulse)
            .put("HIL002", R.drawable.pixel_impulse)
            .put("HEL001", R.drawable.pixel_entity)
            .put("HEL002", R.drawable.pixel_entity)
            .put("HML001", R.drawable.pixel_phoenix_ceiling)
            .put("HML002", R.drawable.pixel_phoenix_ceiling)
            .put("HML003", R.drawable.pixel_phoenix_ceiling)
            .put("HML004", R.drawable.pixel_phoenix_ceiling)
            .put("HML005", R.drawable.pixel_phoenix_ceiling)
            .put("HML006", R.drawable.pixel_phoenix_down)
            .put("LTP003", R.drawable.pixel_pendant_square)
            .put("LTP002", R.drawable.pixel_pendant_round)
            .put("LTD003", R.drawable.pixel_pendant_round)
            .put("LTP001", R.drawable.pixel_pendant_oval)
            .put("LDF002", R.drawable.pixel_ceiling_square)
            .put("LTF002", R.drawable.pixel_ceiling_square)
            .put("LTF001", R.drawable.pixel_ceiling_square)
            .put("LTC001", R.drawable.pixel_ceiling_square)
            .put("LTC002", R.drawable.pixel_ceiling_square)
            .put("LDF001", R.drawable.pixel_ceiling_square)
            .put("LTC003", R.drawable.pixel_ceiling_round)
            .put("LTD001", R.drawable.pixel_ceiling_round)
            .put("LTD002", R.drawable.pixel_ceiling_round)
            .put("LDD002", R.drawable.pixel_floor)
            .put("LDT001", R.drawable.pixel_heisenberg)
            .put("MWM001", R.drawable.pixel_heisenberg)
            .put("SWT001", R.drawable.pixel_tap)
            .put("RWL021", R.drawable.pixel_hds)
            .put("SML001", R.drawable.pixel_motion_sensor)
            .build();

    public static final Integer MIRAD = 1000000;

    /**
     * Written only by the lifecycle callbacks below and read as false until the first activity
     * starts.
     */
    private static boolean inForeground;

    public static boolean isInForeground() {
        return inForeground;
    }

    /**
     * Package-private and null until getSdk or initSdk runs, because onCreate does not build it;
     * read it through getSdk to get a created instance.
     */
    HueSDK sdk;

    @Override
    public void onCreate() {
        super.onCreate();

        // Disabled here, before the SDK is created later through getSdk.
        Logger.setLoggingEnabled(false);

        // Only the first instance to run onCreate is stored.
        if (mInstance == null) {
            mInstance = this;
        }

        AnalyticsHelper.init(this);

        // Registered last; the callbacks object comes from a field initializer, so it already
        // exists by the time onCreate runs. From here on, each activity start or stop updates the
        // foreground state.
        registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }

    /**
     * Builds a new SDK, replacing any existing one, and installs a static remote logger. getSdk
     * calls it on first use, so a further direct call discards the previous instance. The client
     * name joins a prefix and the device model, e.g. model Pixel gives HuePower#Pixel.
     */
    public void initSdk() {
        sdk = new HueSDK(this, "HuePower#" + Build.MODEL);
        HueSDK.setRemoteLogger(new RemoteLogger() {
            @Override
            public void log(String s, Object... objects) {
                // The message is a format string expanded with the arguments, so a stray % without
                // a matching argument makes String.format throw.
                FirebaseCrash.log(String.format(s, objects));
            }
        });
    }

    /**
     * Lazy accessor: whichever caller comes first, often the first activity start, triggers
     * initSdk, and later calls return that same instance.
     */
    public HueSDK getSdk() {
        if (sdk == null) {
            initSdk();
        }
        return sdk;
    }

    public SharedPreferences getDefaultSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    // Tracks how many activities are started to know when the app enters or leaves the foreground
    private ActivityLifecycleCallbacks activityLifecycleCallbacks = new ActivityLifecycleCallbacks() {
        // Activities started but not yet stopped; zero means none is visible.
        private int activityDepth = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Only the 0-to-1 step marks the app as foreground. Android starts the next activity
            // before it stops the previous one, so going from activity A to B moves the count 1,
            // 2, 1 without passing zero, and no false background event fires.
            if (activityDepth == 0) {
                inForeground = true;
                // If nothing created the SDK earlier, this call creates it when the first activity
                // starts.
                getSdk().setInForeground(true);
            }
            activityDepth++;
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            // The count is decremented before the check so the check sees it after this activity
            // has left. When the last visible activity stops (1 to 0), the app and the SDK are
            // marked background.
            activityDepth--;
            if (activityDepth == 0) {
                inForeground = false;
                getSdk().setInForeground(false);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };
}
