/*
 * Runs an Android service that owns the app's current AudioCacheMap and drives the FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services through intents. Four inner
 * receivers, registered in onCreate and unregistered in onDestroy, listen for those services'
 * local broadcasts and apply the results to the cache. Each download started here raises a
 * foreground notification and bumps foregroundCount; the terminal reply for a queued key lowers
 * the count, and at zero the service saves the cache if it changed and leaves the foreground.
 * savingFileName and loadingFileName mark the save or load in progress, so a repeat request for
 * the same name is ignored until a reply clears it. Cache state changes and the download, load,
 * save and delete outcomes are re-broadcast locally under AudioCache actions.
 */
package com.elrerex.donwilliamsbestsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi by delegating the key-level getters and setters to whichever map is in
 * cache at call time; each delegate returns "", false or CacheItem.empty(), or does nothing, when
 * cache is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Each receiver field is null until onCreate registers it and is null again after onDestroy
     * unregisters it; onCreate's null check keeps a receiver from being registered twice on the
     * same instance.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads started while in the foreground. Example: two downloads make it 2; the
     * first terminal reply leaves 1 and keeps the notification, and the second brings it to 0,
     * which removes it.
     */
    private int foregroundCount;
    /**
     * Name of the cache file that cache belongs to, empty until setCurrentFile runs. SAVE_CACHE
     * and LOAD_CACHE fall back to it when their intent names no file, and downloadFile stamps it
     * on each request so replies can be matched against it.
     */
    String currentFileName = "";
    /**
     * Name handed to the running AudioCacheSaver, or empty when none runs; startSaver refuses a
     * second save under the same name, and saver replies for other names are ignored.
     */
    private String savingFileName;
    /**
     * Name handed to the running AudioCacheLoader, or empty when none runs; startLoader refuses a
     * second load under the same name, and CANCELLED, FILE_NOT_FOUND and ERROR replies are acted
     * on only for this name.
     */
    private String loadingFileName;
    /**
     * When non-empty, any saver reply for the running save starts a loader for this name and
     * clears it; startLoader also clears it when asked to load that same name directly.
     */
    private String pendingFileName = "";
    /**
     * Wall-clock times compared by isSaveNeeded: lastChangeTime is stamped on every status change
     * and after a load, lastSaveTime only when a save completes.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Keys whose downloads are in flight, created lazily and set back to null when emptied, so
     * isPendingDownload must treat null as empty. downloadFile returns early for a key already
     * here, which collapses duplicate requests into one.
     */
    private Set<String> pendingDownloads;
    /**
     * Optional second listener, told of each status change after the local broadcast has been
     * sent; the null check makes it optional.
     */
    private StatusListener statusCallback;

    /**
     * Given to each map this service creates or adopts, so deletions inside the map surface as a
     * DELETED broadcast or, on failure, an ERROR broadcast with the key and a message naming the
     * path.
     */
    private AudioCacheMap.DeleteCallback cacheEventListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorWithMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Field initializers run top to bottom, so this one must stay below cacheEventListener or the
     * map would get a null listener. The map exists before onCreate but has no status listener
     * until onCreate attaches it.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), cacheEventListener);

    /**
     * Stamps lastChangeTime, which is what later makes isSaveNeeded true, then broadcasts
     * STATUS_CHANGE with the state's enum name as a string and the key as FILE.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.State status) {
            lastChangeTime = System.currentTimeMillis();
            Intent localIntent = new Intent();
            localIntent.setAction("com.example.donwilliamsbestsongs.AudioCache.broadcast.STATUS_CHANGE");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra("com.example.donwilliamsbestsongs.extra.STATUS", status.name());
            localIntent.putExtra("com.example.donwilliamsbestsongs.extra.FILE", fileName);
            // Uses localBroadcastManager, which onCreate assigns before it attaches this listener
            // to the cache.
            localBroadcastManager.sendBroadcast(localIntent);

            if (statusCallback != null) {
                statusCallback.onStatusChanged(fileName, status);
            }
        }
    };

    /**
     * Sets localBroadcastManager first because the status listener and every receiver registration
     * below go through it; then the notification channel, the cache and the four receivers follow.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Create the notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android 8.0 (API 26). Low importance, a secret lock-screen
            // visibility and disabled badge, lights and vibration keep the download notification
            // quiet.
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            serviceChannel.setShowBadge(false);
            serviceChannel.enableLights(false);
            serviceChannel.enableVibration(false);
            notificationManager.createNotificationChannel(serviceChannel);
        }

        // Rebuilds the cache when it is null or the shared EMPTY placeholder, so later writes go
        // to a map of this service's own.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), cacheEventListener);
        }
        // Attaching the status listener only now, after localBroadcastManager is set, is what
        // makes state changes produce STATUS_CHANGE broadcasts.
        cache.statusListener = cacheStatusListener;

        // Listens for the five FileDownloader actions that FileDownloaderReceiver handles;
        // CANCELLED and ERROR are included so a failed download still lowers foregroundCount.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.donwilliamsbestsongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.donwilliamsbestsongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.donwilliamsbestsongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.donwilliamsbestsongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.donwilliamsbestsongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.donwilliamsbestsongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.donwilliamsbestsongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.donwilliamsbestsongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // Clearing savingFileName here starts the instance with no save marked as running; the
            // loader branch below does the same for loadingFileName.
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.donwilliamsbestsongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.donwilliamsbestsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.donwilliamsbestsongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.donwilliamsbestsongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.donwilliamsbestsongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.donwilliamsbestsongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.donwilliamsbestsongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Dispatches on the intent's action and expects a non-null intent carrying one. Results of the
     * called methods are not reported back to the sender; they show up only as broadcasts.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        String action = intent.getAction();

        // START only makes sure the service is running; SET_ITEM likewise has no handling here.
        if (action.equals("com.example.donwilliamsbestsongs.AudioCache.action.START")) {
        }
        else if (action.equals("com.example.donwilliamsbestsongs.AudioCache.action.SAVE_CACHE")) {

            // A missing or empty FILENAME falls back to currentFileName; if both are empty,
            // startSaver's checks turn the save into a no-op.
            String fileName = intent.getStringExtra("com.example.donwilliamsbestsongs.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;
            }

            // With ONLY_IF_CHANGED the save runs only if a status change came after the last
            // completed save; without it the save is always attempted, subject to startSaver's
            // guards.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.donwilliamsbestsongs.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isSaveNeeded())
                save(fileName);
        }
        else if (action.equals("com.example.donwilliamsbestsongs.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.example.donwilliamsbestsongs.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;
            }
            // startLoader ignores an empty name or one already loading, so repeated LOAD_CACHE
            // requests do not stack loaders.
            startLoader(fileName);
        }
        else if (action.equals("com.example.donwilliamsbestsongs.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.example.donwilliamsbestsongs.AudioCache.action.DOWNLOAD")) {
            // The four DOWNLOAD extras map directly onto downloadFile's parameters; its boolean
            // result is dropped here.
            String fromUri = intent.getStringExtra("com.example.donwilliamsbestsongs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.donwilliamsbestsongs.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.example.donwilliamsbestsongs.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.donwilliamsbestsongs.extra.AUTOPLAY_INTENT");
            downloadFile(fromUri, overwrite, autoPlay, autoPlayIntent);
        }
        else if (action.equals("com.example.donwilliamsbestsongs.AudioCache.action.DELETE")) {
            // DELETE reads its key from FROM_URI, the same key used for downloads, not from
            // FILENAME.
            String fileName = intent.getStringExtra("com.example.donwilliamsbestsongs.extra.FROM_URI");
            deleteCachedFile(fileName);
        }

        return START_NOT_STICKY; // don't restart this service if it's killed by the system
    }

    /**
     * Every call raises the count and re-posts the notification under one id, so concurrent
     * downloads share one notification and the count decides when stopForeground may run.
     */
    private void showForegroundNotification(final Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Called from onDestroy and whenever foregroundCount returns to 0; saves under currentFileName
     * only when isSaveNeeded is true.
     */
    private void saveIfChanged() {
        if (isSaveNeeded())
            save(currentFileName);
    }

    /**
     * Writes whatever map cache holds now under fileName, through startSaver.
     */
    final void save(final String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * Starts nothing when the name is empty, the map is null, or a save under that name is still
     * running. The map is not placed in the intent; it is stored in the static cacheMaps under
     * fileName, where getCacheMap finds it by that name. savingFileName is set before the start so
     * replies for this name can be matched.
     */
    private void startSaver(final String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(fileName, cache);
            saverIntent.putExtra("com.example.donwilliamsbestsongs.extra.FILENAME", fileName);
            savingFileName = fileName;
            // ContextCompat uses startForegroundService on Android 8.0 and later, which obliges
            // the started service to call startForeground promptly, and plain startService below
            // that.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Guards on an empty name or a load already running for the same name. Unlike the saver, the
     * loader is started with plain startService. Clearing a matching pendingFileName keeps a later
     * saver reply from loading the same file a second time.
     */
    final void startLoader(final String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.example.donwilliamsbestsongs.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(loaderIntent);
            if (fileName.equals(pendingFileName))
                pendingFileName = "";
        }
    }

    /**
     * Static registry keyed by cache file name, shared by all instances and reachable from other
     * classes. It is a ConcurrentHashMap, which rejects null values, so putCacheMap removes the
     * entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * A null or empty name is ignored; a null map removes whatever was registered under the name.
     */
    public static void putCacheMap(final String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (map != null)
                cacheMaps.put(fileName, map);
            else
                cacheMaps.remove(fileName);
        }
    }
    /**
     * Returns null for a null or empty name, before anything was registered, or for an unknown
     * name; setCurrentFile takes null as the cue to create a map and start a load.
     */
    public static AudioCacheMap getCacheMap(final String fileName) {
        AudioCacheMap map = null;
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(fileName);
        }
        return map;
    }

    /**
     * Switches cache to the map registered under fileName. If none exists, a fresh empty map
     * becomes current, is registered under the name and a load is started to fill it. If one
     * exists, it gets this service's listeners and, with merge set, merge is called on it with the
     * previously current map before it replaces cache. currentFileName is updated last in both
     * branches.
     */
    final void setCurrentFile(final String fileName, boolean merge) {

        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), cacheEventListener);
            cache.statusListener = cacheStatusListener;
            putCacheMap(fileName, cache);
            startLoader(fileName);
        }
        else {
            map.deleteListener = cacheEventListener;
            map.statusListener = cacheStatusListener;
            // The map != cache check keeps a map from being merged into itself.
            if (merge && cache != null && map != cache) {
                map.merge(cache);
            }
            cache = map;
        }

        currentFileName = fileName;
    }

    /**
     * Example: a status change at time 1000 after a save completed at 900 gives 1000 > 900, so a
     * save is needed; once a SAVED reply stamps 1200, it no longer is.
     */
    private boolean isSaveNeeded() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Set once in onCreate; every broadcast helper and receiver registration goes through it, so
     * none of them can run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Creates the set on first use; ArraySet ignores a second add of the same key, so a
     * DOWNLOADING reply for a key downloadFile already queued changes nothing.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }
    /**
     * A null set stands for an empty one, so null returns false here.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Shortcut for a plain download with no overwrite and no auto-play.
     */
    public final boolean download(String fromUri) {
        return downloadFile(fromUri, false, false, null);
    }

    /**
     * The builder is built once and reused, so the download start and the PROGRESS handler edit
     * the same object; any value a caller does not set, such as progress, carries over from the
     * previous build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the key is already pending, its cached file still exists, or a download
     * was started; false when cache is null, the key is empty, or no network is available. With
     * overwrite false, a known key whose file exists is marked READY and reported ALREADY_IN_CACHE
     * without any network use; a known key whose file is gone falls through to a fresh download.
     */
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // An already-pending key returns true without a second notification or count increment,
        // keeping foregroundCount at one per download.
        if (isPendingDownload(fromUri))
            return true;

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && cache.contains(fromUri)) {
                String toPath = cache.getCachePath(fromUri);
                File toFile = new File(toPath);
                if (toFile.exists()) {
                    cache.setState(fromUri, CacheItem.State.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }

            // Without a network nothing changes: no state update, no notification, and the key
            // stays in its previous state.
            if (NetworkUtils.isNetworkAvailable()) {
                // The foreground notification is raised only for a download that is started, whose
                // reply lowers the count again.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                showForegroundNotification(notification);
                // QUEUED is set before the downloader starts; FileDownloaderReceiver later moves
                // the key to DOWNLOADING and then to DOWNLOADED, CANCELLED or ERROR.
                cache.setState(fromUri, CacheItem.State.QUEUED);

                File cacheDir = new File(cache.getCacheDirectory());
                // The result of mkdirs is ignored; it is also false when the directory already
                // exists.
                cacheDir.mkdirs();
                // A fresh name is generated and recorded for the key before TO_PATH is read from
                // getCachePath on the lines below.
                String fileName = cache.generateFileName(fromUri);
                cache.setFileName(fromUri, fileName);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.donwilliamsbestsongs.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.donwilliamsbestsongs.extra.TO_PATH", cache.getCachePath(fromUri));
                intent.putExtra("com.example.donwilliamsbestsongs.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.donwilliamsbestsongs.extra.AUTOPLAY", autoPlay);
                // Tags the request with the cache file that is current now; replies compare it
                // with currentFileName to decide whether they belong to the current cache or must
                // be forwarded to AudioCacheUpdater.
                intent.putExtra("com.example.donwilliamsbestsongs.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.example.donwilliamsbestsongs.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null)
                    intent.putExtra("com.example.donwilliamsbestsongs.extra.AUTOPLAY_INTENT", autoPlayIntent);
                // The downloader always receives OVERWRITE false; this method's overwrite argument
                // only decides whether the cached-copy check above is skipped.
                intent.putExtra("com.example.donwilliamsbestsongs.extra.OVERWRITE", false);
                ArrayList<String> types = new ArrayList<>();
                types.add("text/html");
                intent.putStringArrayListExtra("com.example.donwilliamsbestsongs.extra.UNACCEPTABLE_MIME_TYPES", types);
                startService(intent);
                // The key is marked pending only on this path, after startService; that mark is
                // what lets terminal replies lower foregroundCount for it.
                addPendingDownload(fromUri);

                return true;
            }
        }

        return false;
    }

    /**
     * Needs a non-null cache, a non-empty key, an available network and a key the cache knows,
     * otherwise returns false. An existing file is deleted on a FileDeleteTask, and only a
     * successful deletion unpins the key, sets it READY and broadcasts DELETED; a missing file is
     * unpinned and set READY at once with no broadcast. A true result means the request was
     * accepted, not that deletion finished.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0 && NetworkUtils.isNetworkAvailable() && cache.contains(fromUri)) {
            final String path = cache.getCachePath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The callback reads the cache field when it runs, so it updates whichever map
                    // is current at that later time; fromUri and path are final because the
                    // anonymous class captures them.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                cache.setPinned(fromUri, false);
                                cache.setState(fromUri, CacheItem.State.READY);
                                broadcastDeleted(fromUri, path);
                            }
                            else {
                                broadcastErrorWithMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                }
                else {
                    cache.setPinned(fromUri, false);
                    cache.setState(fromUri, CacheItem.State.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final String getCacheDirectory() {
        if (cache != null)
            return cache.getCacheDirectory();
        return "";
    }
    public final CacheItem getCacheItem(String key) {
        if (cache != null)
            return cache.getCacheItem(key);
        return CacheItem.empty();
    }
    public final boolean hasFile(String key) {
        return cache != null && cache.hasFile(key);
    }
    public final boolean contains(String key) {
        return cache != null && cache.contains(key);
    }
    public final void setPinned(String key, boolean isPinned) {
        if (cache != null)
            cache.setPinned(key, isPinned);
    }
    public final void setSize(String key, int size) {
        if (cache != null)
            cache.setSize(key, size);
    }
    public final void setState(String key, CacheItem.State status) {
        if (cache != null)
            cache.setState(key, status);
    }
    public final void setSizeAndState(String key, int size, CacheItem.State status) {
        if (cache != null)
            cache.setSizeAndState(key, size, status);
    }
    public final String getCachePath(String key) {
        if (cache != null)
            return cache.getCachePath(key);
        return "";
    }
    public final String getFileName(String key) {
        if (cache != null)
            return cache.getFileName(key);
        return "";
    }

    /**
     * Receivers are unregistered before saveIfChanged, so a save started here gets no SAVED reply
     * in this instance and lastSaveTime is not updated. Detaching both listeners before dropping
     * cache stops a map that may still be held in the static cacheMaps from calling back into this
     * destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(final Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // We want onRebind to get called, so we return true.
        return true;
    }

    /**
     * Acts on replies for keys whose origin is the current cache file or that the current map
     * already holds a file for. A DOWNLOADED reply whose origin is some other cache file is also
     * forwarded to AudioCacheUpdater with that origin, so the file that asked for the download
     * gets updated.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String intentAction = intent.getAction();
            String origin = intent.getStringExtra("com.example.donwilliamsbestsongs.extra.AUDIO_CACHE_FILENAME");
            // origin is the AUDIO_CACHE_FILENAME that downloadFile stamped on the request; a null
            // origin or a different name makes this false.
            boolean currentFileOrigin = origin != null && origin.equals(currentFileName);

            if ("com.example.donwilliamsbestsongs.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.example.donwilliamsbestsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The DOWNLOADING branch also adds the key to pendingDownloads, so a key
                    // reported downloading here counts as pending even if downloadFile did not add
                    // it.
                    if (currentFileOrigin || cache.hasFile(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.donwilliamsbestsongs.extra.TO_PATH");
                        cache.setState(fromUri, CacheItem.State.DOWNLOADING);
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("com.example.donwilliamsbestsongs.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.example.donwilliamsbestsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFileOrigin || cache.hasFile(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.donwilliamsbestsongs.extra.TO_PATH");
                        cache.setPinned(fromUri, true);
                        cache.setState(fromUri, CacheItem.State.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.example.donwilliamsbestsongs.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.donwilliamsbestsongs.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                // A cancelled PendingIntent is caught and ignored, so the rest of
                                // the completion handling still runs.
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException cex) {
                                }
                            }
                        }

                        // wasQueued must be read before the key is removed from pendingDownloads
                        // just below; afterwards isPendingDownload would return false.
                        boolean wasQueued = currentFileOrigin || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Example: with foregroundCount at 1 this reply brings it to 0, the cache
                        // is saved if changed and the notification removed; the clamp to 0 keeps
                        // an extra reply from leaving a negative count.
                        if (wasQueued) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Forwarding requires a non-empty origin, key and path. The updater intent
                    // copies every extra of the reply, including the autoplay ones, and then
                    // overrides AUDIO_CACHE_FILENAME, KEY and PATH so it knows which cache file
                    // and entry to write.
                    if (!currentFileOrigin) {
                        String toPath = intent.getStringExtra("com.example.donwilliamsbestsongs.extra.TO_PATH");
                        if (origin != null && !origin.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.example.donwilliamsbestsongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.example.donwilliamsbestsongs.extra.AUDIO_CACHE_FILENAME", origin);
                            updaterIntent.putExtra("com.example.donwilliamsbestsongs.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.example.donwilliamsbestsongs.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("com.example.donwilliamsbestsongs.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.example.donwilliamsbestsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFileOrigin || cache.hasFile(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.example.donwilliamsbestsongs.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.example.donwilliamsbestsongs.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.example.donwilliamsbestsongs.extra.TO_PATH");
                        String filename = "";
                        if (toPath != null) {
                            // Keeps the part after the last slash or, if there is none, after the
                            // last backslash. Example: a TO_PATH of /data/cache/song.mp3 shows
                            // song.mp3, and a bare name is shown as it is.
                            int pathSep = toPath.lastIndexOf('/');
                            if (pathSep < 0)
                                pathSep = toPath.lastIndexOf('\\');
                            if (pathSep >= 0)
                                filename = toPath.substring(pathSep + 1);
                            else
                                filename = toPath;
                        }

                        // Both byte counts are cast to int for setProgress. Example: 1048576 of
                        // 4194304 bytes draws a bar one quarter full.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        // Using the same id as startForeground updates the foreground notification
                        // in place rather than posting a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // Unlike DOWNLOADED, a cancelled key is removed from pendingDownloads only when the
            // reply counts as queued; the count handling is otherwise the same.
            if ("com.example.donwilliamsbestsongs.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.example.donwilliamsbestsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFileOrigin || cache.hasFile(fromUri)) {
                        cache.setState(fromUri, CacheItem.State.CANCELLED);
                        boolean wasQueued = currentFileOrigin || isPendingDownload(fromUri);
                        if (wasQueued) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.example.donwilliamsbestsongs.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.example.donwilliamsbestsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFileOrigin || cache.hasFile(fromUri)) {
                        cache.setState(fromUri, CacheItem.State.ERROR);

                        // A non-empty message goes out in an ERROR broadcast carrying the key;
                        // without one, broadcastError sends an ERROR with an empty FILE and no
                        // message.
                        String errorMessage = intent.getStringExtra("com.example.donwilliamsbestsongs.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.example.donwilliamsbestsongs.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.example.donwilliamsbestsongs.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.example.donwilliamsbestsongs.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                            broadcastError();

                        boolean wasQueued = currentFileOrigin || isPendingDownload(fromUri);
                        if (wasQueued) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The helpers below send local broadcasts with CATEGORY_DEFAULT; per-key events carry FROM_URI
     * and TO_PATH, whole-cache events carry FILENAME.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.example.donwilliamsbestsongs.AudioCache.broadcast.DOWNLOADING");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.example.donwilliamsbestsongs.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.example.donwilliamsbestsongs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.example.donwilliamsbestsongs.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.example.donwilliamsbestsongs.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.example.donwilliamsbestsongs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.example.donwilliamsbestsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.example.donwilliamsbestsongs.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.example.donwilliamsbestsongs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastLoaded(String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.example.donwilliamsbestsongs.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.example.donwilliamsbestsongs.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastCancelled(String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.example.donwilliamsbestsongs.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.example.donwilliamsbestsongs.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastDeleted(String fromUri, String path) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.example.donwilliamsbestsongs.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.example.donwilliamsbestsongs.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.example.donwilliamsbestsongs.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Carries an empty FILE and no ERROR_MESSAGE, for failures that have no key at hand.
     */
    final void broadcastError() {
        Intent localIntent = new Intent();
        localIntent.setAction("com.example.donwilliamsbestsongs.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.example.donwilliamsbestsongs.extra.FILE", "");
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastErrorWithMessage(String fileName, String errorMessage) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.example.donwilliamsbestsongs.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.example.donwilliamsbestsongs.extra.ERROR_MESSAGE", errorMessage);
        localIntent.putExtra("com.example.donwilliamsbestsongs.extra.FILE", fileName);

        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Handles loader replies in two modes chosen by MERGE_AND_DELETE. In a plain load, a LOADED
     * file that is still current is adopted through setCurrentFile. In a merge load, merge is
     * called on the loaded file's map with the current map, the result becomes current under
     * currentFileName, and the loaded file is deleted, marked not found and dropped from the
     * registry.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String intentAction = intent.getAction();

            if ("com.example.donwilliamsbestsongs.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.example.donwilliamsbestsongs.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.example.donwilliamsbestsongs.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // A merge load naming the current file is skipped, because the steps below
                        // delete the loaded file.
                        if (!fileName.equals(currentFileName)) {
                            AudioCacheMap map = getCacheMap(fileName);
                            if (map != null) {
                                map.deleteListener = cacheEventListener;
                                map.statusListener = cacheStatusListener;
                                if (map != cache && cache != null) {
                                    map.merge(cache);
                                }
                                cache = map;
                                putCacheMap(currentFileName, cache);
                                // getFileStreamPath resolves the name in the app's private files
                                // directory; the file is deleted only if it exists there, and
                                // PendingDeleteCallback ignores the result.
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new PendingDeleteCallback(AudioCacheService.this, path));
                                    deleteTask.execute(path);
                                }
                                // The not-found flag is written whether or not the file existed,
                                // and before the asynchronous deletion has finished.
                                markNotFound(AudioCacheService.this, fileName);

                                // Removing the loaded name leaves the merged map registered only
                                // under currentFileName.
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(fileName);

                                // Stamping lastChangeTime makes the merged result count as
                                // unsaved, so the next saveIfChanged writes it.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    }
                    else {
                        // A plain LOADED is applied only if the file is still current; otherwise
                        // the reply is dropped and loadingFileName is not cleared here.
                        if (fileName.equals(currentFileName)) {
                            // When a map is registered under this name, merge true calls merge on
                            // it with the map that was current during the load before making it
                            // current.
                            setCurrentFile(fileName, true);
                            if (fileName.equals(pendingFileName))
                                pendingFileName = "";

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            }

            if ("com.example.donwilliamsbestsongs.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.example.donwilliamsbestsongs.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }

            // With MERGE_AND_DELETE a missing file is only marked not found and nothing is
            // broadcast; without it, the failure is reported only for the load in progress.
            if ("com.example.donwilliamsbestsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.example.donwilliamsbestsongs.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.example.donwilliamsbestsongs.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }

            // Errors from a merge load are dropped without a broadcast; a plain load error sends a
            // keyless ERROR and frees loadingFileName.
            if ("com.example.donwilliamsbestsongs.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.example.donwilliamsbestsongs.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.example.donwilliamsbestsongs.extra.MERGE_AND_DELETE", false);
                if (!merge && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Each saver outcome is matched against savingFileName and ignored for other names. All three
     * outcomes clear savingFileName and then start any pending load, so that load runs after the
     * save whatever its result. Only SAVED stamps lastSaveTime, so after a cancelled or failed
     * save isSaveNeeded keeps its previous answer.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String intentAction = intent.getAction();

            if ("com.example.donwilliamsbestsongs.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.example.donwilliamsbestsongs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();

                    Intent localIntent = new Intent();
                    localIntent.setAction("com.example.donwilliamsbestsongs.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.example.donwilliamsbestsongs.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(localIntent);

                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            if ("com.example.donwilliamsbestsongs.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.example.donwilliamsbestsongs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            if ("com.example.donwilliamsbestsongs.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.example.donwilliamsbestsongs.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which is started for DOWNLOADED replies whose origin
     * is not the current file. SAVED fires the autoplay intent and broadcasts DOWNLOADED for the
     * key in every case; for a key still pending, each outcome also removes it and lowers
     * foregroundCount as the downloader replies do.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.example.donwilliamsbestsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.donwilliamsbestsongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.example.donwilliamsbestsongs.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.example.donwilliamsbestsongs.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.donwilliamsbestsongs.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException cex) {
                            }
                        }
                    }
                    // When the downloader reply already removed the key, it is no longer pending
                    // here, so foregroundCount is not lowered a second time for one download.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            if ("com.example.donwilliamsbestsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.donwilliamsbestsongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.example.donwilliamsbestsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.donwilliamsbestsongs.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a new ServiceBinder constructed with this instance; onUnbind returning true asks the
     * system to call onRebind on later binds.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Used both for the channel created in onCreate and for the notification builder; on Android
     * 8.0 and later a notification is shown only on a channel that exists under that id.
     */
    static final String CHANNEL_ID = "audio_cache";

    /**
     * Private preferences file holding the not-found flags; each flag's key is KEY_NOTFOUND
     * followed by the cache file name.
     */
    private static final String SHARED_PREFS = "AudioCacheService";
    private static final String KEY_NOTFOUND = "notfound_";

    /**
     * Ignores a null or empty name. apply updates the in-memory preferences at once and writes to
     * disk in the background, so isNotFound sees the flag immediately.
     */
    private static void markNotFound(Context context, final String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(KEY_NOTFOUND + cacheFileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Expects a non-null name; returns false for an empty name or an unset flag. No method in this
     * class clears a flag once set.
     */
    static boolean isNotFound(Context context, final String cacheFileName) {
        boolean notFound = false;

        if (cacheFileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean(KEY_NOTFOUND + cacheFileName, false);
            }
        }

        return notFound;
    }

    /**
     * Fixed size passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }
}
