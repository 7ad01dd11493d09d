/*
 * Saves the in-memory cache map that AudioCacheService holds under FILENAME to the private file of
 * the same name, on the IntentService worker thread. It runs as a foreground service from
 * creation, through the startForeground helper that AudioCacheUpdater also uses. The outcome word
 * picks the broadcast action.
 */
package com.elrerex.donwilliamsbestsongs;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to that private file, then broadcasts SAVED, ERROR or
 * CANCELLED with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Services started with startForegroundService go foreground at once, on AudioCacheService's
     * notification channel.
     */
    static void startForeground(Service service) {
        // The notification uses the download notification id and AudioCacheService's channel,
        // which must already exist on Android versions that require channels.
        service.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(service, AudioCacheService.CHANNEL_ID)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setOngoing(true)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.donwilliamsbestsongs.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // ERROR stays when no map is registered under the name or writing fails; MODE_PRIVATE
        // replaces any earlier file.
        String result = "ERROR";
        if (map != null) {
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                map.write(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Destruction during the write reports CANCELLED even if the file was written.
        if (cancelled) {
            result = "CANCELLED";
        }
        Intent broadcast = new Intent("com.example.donwilliamsbestsongs.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.donwilliamsbestsongs.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
