package com.elrerex.donwilliamsbestsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Service to download a file. An existing file is overwritten unless the OVERWRITE extra is false.
 * Local broadcasts report the download's start, progress, completion, cancellation and errors.
 */
public class FileDownloader extends IntentService {
    volatile ProgressBroadcaster progressListener;
    LocalBroadcastManager      broadcastManager;
    /**
     * These are shared between the main thread (onStartCommand, onDestroy) and the worker thread
     * running onHandleIntent, hence volatile.
     */
    private volatile String    fromUri;
    private volatile long      timestamp;
    private volatile boolean   cancelled;
    /**
     * Set before cancelled when onStartCommand has already broadcast CANCELLED for the cancel.
     */
    private volatile boolean   cancelReported;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A fetch in progress sees this at its next progress callback; onHandleIntent then reports
        // CANCELLED instead of DOWNLOADED.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.example.donwilliamsbestsongs.FileDownloader.action.CANCEL")) {
                    // allow cancel operation to be executed here on main thread, since intent service is in a queue
                    String targetUri = intent.getStringExtra("com.example.donwilliamsbestsongs.extra.FROM_URI");

                    // ensure cancel is aborting the operation we currently desire to cancel
                    boolean cancelDownloadOccurred = true;
                    long cancelTimestamp = intent.getLongExtra("com.example.donwilliamsbestsongs.extra.TIMESTAMP", 0L);
                    // A timestamp of 0 means the extra was absent; the ordering check is skipped
                    // unless both sides carry one. Example: a cancel stamped 100 against a
                    // download stamped 200 is older and is ignored.
                    if (cancelTimestamp != 0 && timestamp != 0) {
                        if (cancelTimestamp < timestamp) {
                            // it is a previous cancel command
                            cancelDownloadOccurred = false;
                        }
                    }

                    // do cancel if the from id matches with the current download operation
                    if (targetUri == null || (targetUri.length() > 0 && targetUri.equals(fromUri)
                            && cancelDownloadOccurred)) {
                        cancelReported = true;
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        // Reports the current operation's URI, with the rest of the extras taken
                        // from the cancel intent.
                        sendCancelled(fromUri, intent);

                        // stop this service; this also drops all other queued file download requests
                        stopSelf();
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This handles the download intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand; it is queued only so that the service stops
        // after the intents before it.
        if ("com.example.donwilliamsbestsongs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Stored in fields before downloading so a cancel request on the main thread can be
        // matched against them.
        fromUri = intent.getStringExtra("com.example.donwilliamsbestsongs.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.example.donwilliamsbestsongs.extra.TIMESTAMP", 0L);
        String toFilePath = intent.getStringExtra("com.example.donwilliamsbestsongs.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.example.donwilliamsbestsongs.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableContentTypes = intent.getStringArrayListExtra("com.example.donwilliamsbestsongs.extra.UNACCEPTABLE_MIME_TYPES");
        // Missing OVERWRITE means overwrite.
        boolean overwrite = intent.getBooleanExtra("com.example.donwilliamsbestsongs.extra.OVERWRITE", true);

        if (fromUri == null || toFilePath == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File result = download(fromUri, toFilePath, acceptHeader, unacceptableContentTypes, overwrite, intent);
        // A cancel outranks any file that download returned. CANCELLED is sent here unless
        // onStartCommand sent it already, as for a stop through onDestroy.
        if (cancelled) {
            if (!cancelReported) {
                sendCancelled(fromUri, intent);
            }
            return;
        }

        // A null result means download already broadcast ERROR.
        if (result != null) {
            sendDownloaded(fromUri, result.getAbsolutePath(), intent);
        }
    }

    private File download(String fromUri, String toFilePath, String acceptHeader,
                          Collection<String> unacceptableContentTypes, boolean overwrite, Intent originalIntent) {

        if (fromUri == null || toFilePath == null) {
            return null;
        }

        File toFile = new File(toFilePath);
        // A directory target gets a filename guessed from the URI.
        if (toFile.isDirectory()) {

            // this appears to be a directory. guess a filename automatically and concatenate to it
            String filename =
                    URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }

        // if file exists already and we are not overwriting, just return existing file
        if (!overwrite && toFile.exists()) {
            // No DOWNLOADING broadcast is sent here, but the caller still sends DOWNLOADED for the
            // existing file.
            return toFile;
        }

        // lock the wifi so it stays on during the download
        WifiManager wm = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "SampleApp-FileDownloader");

        try {

            if (wifiLock != null) {
                // Not reference counted, so the single release below frees it however many times
                // it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException e) {
                    // locking wifi may be unsupported; proceed with the download anyway
                    e.printStackTrace();
                }
            }

            // let everyone know download is now occurring
            sendDownloading(fromUri, toFile.getAbsolutePath(), originalIntent);

            // download to toFile
            progressListener = new ProgressBroadcaster(fromUri, new Intent(originalIntent));
            FileFetcher.fetch(fromUri, toFile, acceptHeader, unacceptableContentTypes,
                    progressListener);

            // return downloaded file
            return toFile;
        }
        catch (IOException e) {
            e.printStackTrace();
            // The message may be null.
            sendError(fromUri, e.getMessage(), originalIntent);
        }
        finally {
            // acquire may have thrown, so release only a lock that is actually held.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    private void sendCancelled(String fromUri, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.donwilliamsbestsongs.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // Every broadcast carries the caller's extras back, with FROM_URI overridden by the
            // URI given here. A cancel may come with no extras at all.
            broadcast.putExtras(originalIntent);
        }
        broadcast.putExtra("com.example.donwilliamsbestsongs.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendDownloading(String fromUri, String toFilePath, Intent originalIntent) {
        // let everyone know download is now occurring
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.donwilliamsbestsongs.FileDownloader.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcast.putExtras(originalIntent.getExtras());
        }
        broadcast.putExtra("com.example.donwilliamsbestsongs.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.example.donwilliamsbestsongs.extra.TO_PATH", toFilePath);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendDownloaded(String fromUri, String toFilePath, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.donwilliamsbestsongs.FileDownloader.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcast.putExtras(originalIntent.getExtras());
        }
        broadcast.putExtra("com.example.donwilliamsbestsongs.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.example.donwilliamsbestsongs.extra.TO_PATH", toFilePath);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendError(String fromUri, String errorMessage, Intent originalIntent) {
        // broadcast an ERROR
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.donwilliamsbestsongs.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcast.putExtras(originalIntent);
        }
        broadcast.putExtra("com.example.donwilliamsbestsongs.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.example.donwilliamsbestsongs.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Forwards fetch progress as PROGRESS broadcasts until its cancelled flag is set.
     */
    final class ProgressBroadcaster implements FileFetcher.ProgressCallback {
        private long      totalBytes;
        private String    fromUri;
        private Intent    originalIntent;
        volatile boolean  cancelled;

        ProgressBroadcaster(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize() {
            /* split the download into chunks between progress updates.
             * smaller chunks slow the download due to the logic executed between chunks;
             * larger chunks make progress bars update less smoothly.
             * this uses the max of a percentage of the total file size and a minimum chunk size.
             */
            final int minChunkSize = 2 * 1024 * 1024;
            // Example: 100 MB total gives 5 MB chunks; 10 MB total gives 0.5 MB, raised to the 2
            // MB minimum. Before setTotalBytes, totalBytes is 0, so chunks are 2 MB.
            return Math.max((int) (totalBytes * 0.05), minChunkSize);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            if (!cancelled) {
                sendProgress(fromUri, downloadedBytes, totalBytes, originalIntent);
            }
            // The return value is the cancel flag; once it is set, no further PROGRESS broadcast
            // is sent.
            return cancelled;
        }
    }

    private void sendProgress(String fromUri, long downloadedBytes, long totalBytes,
                              Intent originalIntent) {
        // let everyone know the progress being made
        Intent broadcast = new Intent();
        broadcast.setAction("com.example.donwilliamsbestsongs.FileDownloader.broadcast.PROGRESS");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcast.putExtras(originalIntent.getExtras());
        }
        broadcast.putExtra("com.example.donwilliamsbestsongs.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.example.donwilliamsbestsongs.extra.PROGRESS_BYTES", downloadedBytes);
        broadcast.putExtra("com.example.donwilliamsbestsongs.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(broadcast);
    }
}
