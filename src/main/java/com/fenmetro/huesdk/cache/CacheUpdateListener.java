/*
 * Declares one no-argument callback, onCacheUpdated, for being told that the cache has changed.
 */
package com.fenmetro.huesdk.cache;

public interface CacheUpdateListener {

    void onCacheUpdated();

}
