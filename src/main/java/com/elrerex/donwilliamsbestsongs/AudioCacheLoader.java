/*
 * Loads a saved cache map on the IntentService worker thread and registers it with
 * AudioCacheService under its file name. The request's FILENAME extra names the private file, the
 * outcome word picks the broadcast action, and MERGE_AND_DELETE is passed back unchanged for the
 * receiver. When the service is destroyed during a read, the map is read but not registered.
 */
package com.elrerex.donwilliamsbestsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the private file FILENAME into a new map, registers it under that name and broadcasts
 * LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.donwilliamsbestsongs.extra.FILENAME");
        String result;
        // A missing file ends as FILE_NOT_FOUND before any map is made; content that is not a
        // cache map throws IOException from read and becomes ERROR.
        try (InputStream in = openFileInput(fileName)) {
            // The map's size comes from getDefaultCacheSize, and read trims entries past it.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.read(in);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.example.donwilliamsbestsongs.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.donwilliamsbestsongs.extra.FILENAME", fileName);
        broadcast.putExtra("com.example.donwilliamsbestsongs.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.donwilliamsbestsongs.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
