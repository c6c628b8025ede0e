/*
 * Wraps android.util.Log so every message goes out under one fixed tag, prefixed with the simple
 * name of the class it was created for and formatted with String.format. A static switch silences
 * every instance at once. A static map of named start times lets one instance start a timer and
 * any instance report the milliseconds elapsed since then.
 */
package com.fenmetro.huesdk.utils;

import android.support.v4.util.ArrayMap;
import android.util.Log;

import java.util.Map;

/**
 * Custom logger utilities
 */
public class Logger {
    private static final String LOG_TAG = "HuePower";

    /**
     * Static, so setLoggingEnabled affects every Logger instance, and each level method checks it
     * at the moment it is called.
     */
    private static boolean loggingEnabled = true;
    private final String name;
    /**
     * Shared by all instances and keyed only by timer name, so starting the same name again
     * overwrites the earlier start time.
     */
    private static final Map<String, Long> timers = new ArrayMap<>();


    public static Logger create(final Class<?> clazz) {
        return new Logger(clazz.getSimpleName());
    }

    private Logger(final String name) {
        this.name = name;
    }

    public static boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public static void setLoggingEnabled(final boolean loggingEnabled) {
        Logger.loggingEnabled = loggingEnabled;
    }

    public void startTimer(final String timer) {
        timers.put(timer, System.currentTimeMillis());
        debug("Starting timer for {%s}", timer);
    }

    /**
     * Needs a prior startTimer with the same name, because a missing entry unboxes null and throws
     * NullPointerException. The entry is kept, so repeated calls measure from the same start:
     * started at 1000 ms and called at 1250 ms, it logs 250 ms.
     */
    public void logTimer(final String timer, final String msg) {
        final long timerStart = timers.get(timer);
        final long timeTaken = (System.currentTimeMillis() - timerStart);

        debug("{%s}: %s (%d ms)", timer, msg, timeTaken);
    }

    /**
     * A call inside this class with a single String argument resolves to this overload rather than
     * the varargs one, so such a message skips formatting and the name prefix.
     */
    private void debug(final String msg) {
        if (loggingEnabled) {
            Log.d(LOG_TAG, msg);
        }
    }

    private void error(final String msg) {
        if (loggingEnabled) {
            Log.e(LOG_TAG, msg);
        }
    }

    private void warn(final String msg) {
        if (loggingEnabled) {
            Log.w(LOG_TAG, msg);
        }
    }

    private void info(final String msg) {
        if (loggingEnabled) {
            Log.i(LOG_TAG, msg);
        }
    }

    public void printStackTrace() {
        StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
        for (StackTraceElement element : stElements) {
            debug("%s.%s [%s:%d]", element.getClassName(), element.getMethodName(),
                    element.getFileName(), element.getLineNumber());
        }
    }

    public void debug(final String msg, final Object... params) {
        debug(buildMessage(msg, params));
    }

    public void error(final String msg, final Object... params) {
        error(buildMessage(msg, params));
    }

    public void warn(final String msg, final Object... params) {
        warn(buildMessage(msg, params));
    }

    public void info(final String msg, final Object... params) {
        info(buildMessage(msg, params));
    }

    /**
     * The name is joined to the pattern before formatting, so a Logger for class Bridge turns
     * ("Found %d", 3) into "[Bridge]: Found 3".
     */
    private String buildMessage(final String message, final Object... params) {
        return String.format("[" + name + "]: " + message, params);
    }

}
