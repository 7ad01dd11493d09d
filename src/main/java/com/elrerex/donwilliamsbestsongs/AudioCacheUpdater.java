/*
 * Updates one entry directly in the saved cache file rather than in AudioCacheService's in-memory
 * map: it reads the file into a fresh map, sets the entry's file name, pin and state, and writes
 * the whole map back. Requests with any other action are ignored without a broadcast. It runs in
 * the foreground like AudioCacheSaver, and the reply carries all of the request's extras so
 * receivers can tell which key it answers.
 */
package com.elrerex.donwilliamsbestsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED marks KEY downloaded and pinned, with its file at PATH, in the cache file
 * AUDIO_CACHE_FILENAME, then broadcasts SAVED, ERROR or CANCELLED with the intent's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.example.donwilliamsbestsongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.example.donwilliamsbestsongs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.donwilliamsbestsongs.extra.KEY");
        String path = intent.getStringExtra("com.example.donwilliamsbestsongs.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            try (InputStream in = openFileInput(fileName)) {
                map.read(in);
            } catch (FileNotFoundException e) {
                // a cache file not written yet starts empty
            }
            // Only the file's last path segment is stored, since getCachePath joins it with the
            // cache directory. Each setter keeps this key during its own trim, and pinning also
            // shields it from later trims.
            map.setFileName(key, new File(path).getName());
            map.setPinned(key, true);
            map.setState(key, CacheItem.State.DOWNLOADED);
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                map.write(out);
            }
            // An unreadable file or a failed write leaves ERROR, and in the read case the file is
            // not rewritten.
            result = cancelled ? "CANCELLED" : "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.example.donwilliamsbestsongs.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
