/*
 * A plain mutable record; a new item, such as empty() returns, starts READY and unpinned, with a
 * null file name and zero size.
 */
package com.elrerex.donwilliamsbestsongs;

/**
 * One entry of an AudioCacheMap: the cached file's name, its size, its state and whether it is
 * pinned, which keeps it from being dropped when the map is full.
 */
public class CacheItem {

    public enum State { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String fileName;
    int size;
    State state = State.READY;
    boolean pinned;

    static CacheItem empty() {
        return new CacheItem();
    }
}
