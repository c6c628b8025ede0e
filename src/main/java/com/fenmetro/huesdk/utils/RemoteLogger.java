package com.fenmetro.huesdk.utils;

/**
 * A interface that can be implemented to support logging to a central destination
 */
public interface RemoteLogger {

    /**
     * Implementations receive the message and its arguments separately, unformatted.
     */
    void log(String msg, Object... params);

}
