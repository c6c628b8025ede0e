/*
 * Wraps one shared FirebaseAnalytics instance behind static calls that log app-open, page-view,
 * click and arbitrary events. init must run before any logging method, because every logger reads
 * the static field that init sets. The page-view and click loggers copy the caller's bundle before
 * adding their own name parameter, so the caller's bundle stays unchanged.
 */
package com.fenmetro.huepower.utils;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsHelper {

    /**
     * Null until init is called; each later call to init replaces it.
     */
    private static FirebaseAnalytics firebaseAnalytics;

    private AnalyticsHelper() {
    }

    public static void init(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * initParams is logged as passed, with no extra parameters added.
     */
    public static void appStart(Bundle initParams) {
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, initParams);
    }

    public static void appStart() {
        appStart(new Bundle());
    }

    public static void pageView(String pageName, Bundle pageParams) {
        // Example: pageView("settings") logs page_view with the single parameter
        // page_name=settings.
        Bundle viewParams = new Bundle(pageParams);
        viewParams.putString(Params.PAGE_NAME, pageName);

        firebaseAnalytics.logEvent(Events.PAGE_VIEW, viewParams);
    }

    public static void pageView(String pageName) {
        pageView(pageName, new Bundle());
    }

    public static void logClick(String clickTarget, Bundle clickParams) {
        Bundle clickBundle = new Bundle(clickParams);
        clickBundle.putString(Params.CLICK_TARGET, clickTarget);

        firebaseAnalytics.logEvent(Events.USER_CLICK, clickBundle);
    }

    public static void logClick(String clickTarget) {
        logClick(clickTarget, new Bundle());
    }

    public static void logEvent(String event, Bundle params) {
        firebaseAnalytics.logEvent(event, params);
    }

    public static void logEvent(String event) {
        logEvent(event, new Bundle());
    }

    private static class Events {

        private static final String USER_CLICK = "user_click";
        private static final String PAGE_VIEW = "page_view";

    }

    private static class Params {

        private static final String PAGE_NAME = "page_name";
        private static final String CLICK_TARGET = "click_target";
        private static final String LIGHT_MODEL = "light_model";
    }
}
