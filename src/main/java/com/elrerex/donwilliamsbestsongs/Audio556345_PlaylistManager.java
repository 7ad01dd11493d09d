/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through a local broadcast. Every status change goes through setStatus,
 * which writes it to shared preferences so that other components can poll it with readStatus or
 * the isXxx helpers. The static current playlist is shared with callers: load and expand results
 * replace it just before their broadcasts, and handleSave and handleExpand read it. Cancel intents
 * are handled on the main thread in onStartCommand. They work through volatile fields that the
 * worker thread checks after loading or expanding.
 */
package com.elrerex.donwilliamsbestsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling playlist management requests such as
 * loading ({@link #ACTION_LOAD}), saving ({@link #ACTION_SAVE})
 * and expanding ({@link #ACTION_EXPAND}) playlists.<p>
 *
 * Another component can initiate loading by calling:
 * <pre><blockquote>
 * context.startService(Audio556345_PlaylistManager.createLoadIntent(context, filename));
 * </blockquote></pre>
 * and can check current activity status using {@link #readStatus(ContextWrapper)}.
 */
public class Audio556345_PlaylistManager extends IntentService {

    //Actions for which intents can be submitted
    private static final String ACTION_PREFIX = "com.elrerex.donwilliamsbestsongs.Audio556345.PlaylistManager.action.";
    /**
     * onHandleIntent dispatches these actions, except ACTION_CANCEL, which takes effect in
     * onStartCommand.
     */
    static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    //Broadcast actions
    private static final String BROADCAST_PREFIX = "com.elrerex.donwilliamsbestsongs.Audio556345.PlaylistManager.broadcast.";
    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    //Parameters to pass as intent extras
    static final String EXTRA_FILENAME = "com.elrerex.donwilliamsbestsongs.PlaylistManager.extra.FILENAME";
    /**
     * Age limit in milliseconds. handleLoad defaults it to one day, and zero or a negative value
     * turns the age check in loadPlaylist off.
     */
    static final String EXTRA_MAX_FILE_AGE = "com.elrerex.donwilliamsbestsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Ids of string-array resources that handleExpand reads with getStringArray. They default to 0
     * when absent.
     */
    static final String EXTRA_FILES_RES_ID = "com.elrerex.donwilliamsbestsongs.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.elrerex.donwilliamsbestsongs.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elrerex.donwilliamsbestsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.elrerex.donwilliamsbestsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elrerex.donwilliamsbestsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * EXTRA_STATUS carries PlaylistStatus.name() in not-loaded and error broadcasts, and
     * EXTRA_PLAYLIST_ID carries Playlist.id.
     */
    static final String EXTRA_STATUS = "com.elrerex.donwilliamsbestsongs.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.elrerex.donwilliamsbestsongs.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Preferences file and key where setStatus stores the status name and readStatus reads it
     * back.
     */
    static final String SHARED_PREFS_NAME = "com.elrerex.donwilliamsbestsongs.Audio556345.PlaylistManager";
    static final String SHARED_PREFS_PLAYLIST_STATUS = "STATUS";

    //Playlist that is current in use
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate and used by every broadcast helper.
     */
    private LocalBroadcastManager broadcastManager;

    //Set to true to cancel processing (loading or expanding)
    private volatile boolean cancelled;

    //Loads and saves playlist files
    private volatile Playlist.PlaylistFileStore fileLoader;

    //Class to monitor playlist expansion
    private volatile Playlist.PlaylistExpander expander;

    //Current status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The field is static, so the playlist outlives any one service instance.
     * broadcastPlaylistLoaded and broadcastPlaylistExpanded also overwrite it.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio556345_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio556345_PlaylistManager.currentPlaylist;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio556345_PlaylistManager() {

        super("Audio556345_PlaylistManager");
    }

    @Override
    public void onCreate() {

        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A pending or running file load is marked CANCELLED, but not while status is SAVING, so a
        // save in progress is left to finish. An active expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING && fileLoader != null) {
            if (fileLoader.state == Playlist.PlaylistFileStore.FileStoreState.PENDING
                    || fileLoader.state == Playlist.PlaylistFileStore.FileStoreState.RUNNING) {
                fileLoader.state = Playlist.PlaylistFileStore.FileStoreState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
                    || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles cancel requests immediately, before any queued intents are processed.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before super queues the intent, so a cancel reaches a
        // request the worker is already processing. The cancelled flag is only ever set to true
        // here, and handleExpand returns early on any later request handled by this instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) { //Cancel loading etc.
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistFileStore.FileStoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still passed to super and queued, but onHandleIntent
                // ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                handleLoad(intent);
            } else if (ACTION_EXPAND.equals(action)) {
                handleExpand(intent);
            } else if (ACTION_SAVE.equals(action)) {
                handleSave(intent);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing - dealt with in onStartCommand
            }
        }
    }

    //Load playlist and associated items
    private void handleLoad(final Intent intent) {

        // LOADING is persisted before any file I/O, so isLoadingOrExpanding reports true while the
        // load runs.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default is 86,400,000 ms, which is 24 × 60 × 60 × 1000.
        final long maxAge = intent.getLongExtra(EXTRA_MAX_FILE_AGE, 86400000L); // one day
        if (filename != null && !"".equals(filename)) {
            final Playlist pl = loadPlaylist(filename, maxAge);
            // Cancellation is checked before the result. A playlist that finished loading just
            // before a cancel is therefore reported as CANCELLED_LOADING and is not broadcast as
            // loaded.
            if (cancelled || (fileLoader != null && fileLoader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (pl != null) {
                broadcastPlaylistLoaded(pl, filename);
            } else {
                // pl is null when the file is missing, stale, failed or unreadable. The status set
                // by loadPlaylist tells receivers which of these happened. It stays LOADING if the
                // store reports FAILED without throwing.
                broadcastPlaylistNotLoaded(filename);
            }
        } else {
            // A missing or empty filename is rejected before loading starts.
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
        }
    }

    //Expand possibly incomplete playlist and associated items
    private void handleExpand(final Intent intent) {

        setStatus(PlaylistStatus.EXPANDING);
        // Expansion needs a playlist already set by a load or by setCurrentPlaylist.
        final Playlist pl = Audio556345_PlaylistManager.getCurrentPlaylist();
        if (pl == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        // The id is captured here so that the error broadcasts below can still name the playlist.
        final String playlistId = pl.id;
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes this test, but savePlaylist then rejects it and reports
        // ERROR_SAVING.
        final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        Playlist pl2 = null;
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, pl.id);
            return;
        } else {
            final Resources r = this.getResources();
            if (r != null) {
                // The expander is stored in the field before the slow addItems call, so
                // onStartCommand and onDestroy can cancel it while it runs.
                expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                final String[] srcs = r.getStringArray(filesResId);
                final String[] titles = r.getStringArray(titlesResId);
                final String[] descriptions = r.getStringArray(descriptionsResId);
                final String[] trackTypes = r.getStringArray(trackTypesResId);
                //Carry over current values from the existing playlist
                expander.currentItem = pl.currentItem;
                // The new playlist keeps the current item, the modes and the position of the one
                // being expanded.
                expander.shuffleMode = pl.shuffleMode;
                expander.repeatMode = pl.repeatMode;
                expander.currentPosition = pl.currentPosition;
                pl2 = expander.addItems(srcs, titles, descriptions, trackTypes).toPlaylist();
            }
        }
        // Cancellation takes priority, so a cancel during addItems reports CANCELLED_EXPANDING
        // even if pl2 was built.
        if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
        } else if (pl2 != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told first. broadcastPlaylistExpanded then makes pl2 the current
            // playlist, and only after that is pl2 saved, if asked.
            AudioService.playlistExpanded(pl2);
            broadcastPlaylistExpanded(pl2);
            if (save) {
                savePlaylist(pl2, filename);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
        }
    }

    //Save playlist to file
    private void handleSave(final Intent intent) {

        setStatus(PlaylistStatus.SAVING);
        // Whatever the static current playlist holds is saved. If it is null, savePlaylist reports
        // ERROR_SAVING.
        savePlaylist(Audio556345_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    }

    //Load playlist from file if it is not too old
    private Playlist loadPlaylist(final String filename, final long maxAge) {

        Playlist pl = null;
        // The store is kept in the field so that a cancel or onDestroy can mark it CANCELLED
        // during load.
        fileLoader = new Playlist.PlaylistFileStore();
        try {
            // now is read before the load, so the time spent loading does not count toward the
            // file's age.
            final long now = System.currentTimeMillis();
            fileLoader.load(this, filename);
            if (!(fileLoader.isCancelled() || fileLoader.state == Playlist.PlaylistFileStore.FileStoreState.FAILED)) {
                // Check age is OK
                final long age = now - fileLoader.timestamp;
                // Example: with maxAge 86,400,000 and a timestamp 25 hours old, age is 90,000,000,
                // which exceeds maxAge, so the file is STALE. A timestamp in the future gives a
                // negative age, which is also STALE.
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    // When the store was cancelled or FAILED, no status is set here and null is
                    // returned.
                    pl = new Playlist(fileLoader, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.playlistLoaded(pl);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (final FileNotFoundException fnfe) {
            // Playlist does not yet exist
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException ioe) {
            // Error loading from file
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return pl;
    }

    //Save playlist to file
    private void savePlaylist(final Playlist pl, final String filename) {

        // A null playlist or a null or empty filename skips the save and falls through to the
        // ERROR_SAVING path.
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces any load store. While status is SAVING, onDestroy leaves it alone.
            fileLoader = new Playlist.PlaylistFileStore(pl);
            try {
                fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the error status and error broadcast below.
                return;
            } catch (final IOException ioe) {
                // Error saving to file
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The in-memory field feeds the broadcast extras, and the persisted copy serves readStatus
     * callers in other components.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        persistStatus(SHARED_PREFS_PLAYLIST_STATUS, status);
    }

    //Persist current status
    private void persistStatus(final String key, final PlaylistStatus status) {

        final SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                prefsEditor.commit();
            }
        }
    }

    //Read current status from persistent store
    static PlaylistStatus readStatus(final ContextWrapper context) {

        // UNKNOWN is returned when no status has been persisted yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;   // Default
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREFS_PLAYLIST_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    //Check if I'm expanding a playlist
    static boolean isExpanding(final ContextWrapper context) {

        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    //Check if I'm loading or expanding a playlist
    static boolean isLoadingOrExpanding(final ContextWrapper context) {

        final PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    //Check if I'm saving or expanding a playlist
    static boolean isSavingOrExpanding(final ContextWrapper context) {

        final PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    //Intent for loading playlist
    static Intent createLoadIntent(final Context context, final String filename) {

        // Explicit intent aimed at this service class with ACTION_LOAD.
        final Intent intent = new Intent(Audio556345_PlaylistManager.ACTION_LOAD, null, context, Audio556345_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check in loadPlaylist, so a saved playlist of any age is accepted.
        intent.putExtra(EXTRA_MAX_FILE_AGE, 0L);
        return intent;
    }

    //Broadcast on successfull load
    private void broadcastPlaylistLoaded(final Playlist pl, final String filename) {

        if (pl != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist becomes current before sending, so receivers can fetch it with
            // getCurrentPlaylist.
            Audio556345_PlaylistManager.currentPlaylist = pl;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    //Broadcast when playlist not loaded
    private void broadcastPlaylistNotLoaded(final String filename) {

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells the receiver why nothing was loaded, for example NOT_FOUND or
        // STALE.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    //Broadcast on successful playlist expansion
    private void broadcastPlaylistExpanded(final Playlist pl) {

        if (pl != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio556345_PlaylistManager.currentPlaylist = pl;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    //Broadcast on successful save
    private void broadcastSaved(final String filename) {

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    //Broadcast on error
    private void broadcastError(final String filename, final String playlistId) {

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the status as it was when the error was raised. The filename and playlist
        // id are added only when known.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * This string is the common start of ACTION_PREFIX and BROADCAST_PREFIX, but not of the EXTRA_
     * names, which use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.elrerex.donwilliamsbestsongs.Audio556345.PlaylistManager.";
    }
}
