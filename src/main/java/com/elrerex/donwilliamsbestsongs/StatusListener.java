/*
 * Has one method, so a lambda can implement it; status takes CacheItem.State values.
 */
package com.elrerex.donwilliamsbestsongs;

/**
 * Told whenever the state of a cache entry changes, with the entry's key.
 */
interface StatusListener {
    void onStatusChanged(String fileName, CacheItem.State status);
}
