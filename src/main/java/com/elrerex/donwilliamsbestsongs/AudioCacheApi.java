/*
 * Operations AudioCacheService offers bound clients, keyed by the song URL string: starting
 * downloads, querying and deleting cached files, and editing an entry's size, state and pin flag.
 * The song list uses download for each track.
 */
package com.elrerex.donwilliamsbestsongs;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers its bound clients.
 */
public interface AudioCacheApi {
    boolean download(String fromUri);
    boolean downloadFile(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);
    boolean deleteCachedFile(String fromUri);
    String getCacheDirectory();
    CacheItem getCacheItem(String key);
    boolean hasFile(String key);
    boolean contains(String key);
    void setPinned(String key, boolean isPinned);
    void setSize(String key, int size);
    void setState(String key, CacheItem.State status);
    void setSizeAndState(String key, int size, CacheItem.State status);
    String getCachePath(String key);
    String getFileName(String key);
}
