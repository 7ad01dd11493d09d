/*
 * Shows the saved playlist's songs in a list, gets that playlist from Audio556345_PlaylistManager
 * (loading or first building it), and binds AudioCacheService to cache tracks. A tap runs
 * AudioLoader, whose status codes fill errorMessage through ItemLoadListener before
 * handleLoadResult sends each track to the cache. A long press runs getInfo, which shows dialog 3
 * and starts both a background TrackInfo read and a ten-second InfoTimeout. Whichever of result,
 * failure or timeout comes first closes dialog 3; the result and timeout paths fill the info
 * fields, join them in displayInfo and show dialog 2. infoRequest and waitTimeout are the shared
 * state that lets each path cancel the others.
 */
package com.elrerex.donwilliamsbestsongs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The song list. A tap keeps the song's tracks in the audio cache; a long press shows its track
 * info.
 */
public class Audio556345 extends Activity {

    /**
     * Private file the playlist is loaded from and, after a first expansion, saved to.
     */
    static final String PLAYLIST_FILENAME = "playlist.txt";
    /**
     * Cache file name the bound service is pointed at once the connection is made.
     */
    static final String AUDIO_CACHE_FILENAME = "audio_cache.txt";
    static final String PLAYLIST_ID = "best_songs";
    /**
     * How long dialog 3 waits for track info before dialog 2 opens without it.
     */
    static final long INFO_TIMEOUT_MILLIS = 10000L;

    /**
     * Set by ItemLoadListener from AudioLoader's -1 or -3 status and shown as the toast when a tap
     * finds no tracks; loadItem clears it first so an earlier item's message never reappears.
     */
    String errorMessage;
    /**
     * These info fields are written by ItemInfoListener or InfoTimeout and joined by displayInfo;
     * null or empty ones are left out of dialog 2.
     */
    String itemTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoExtra;
    String itemUrl;
    boolean showingInfo;
    /**
     * Text of dialog 2, read each time onCreateDialog builds it.
     */
    private String infoText = "";

    /**
     * Runs InfoTimeout on the main thread, where the dialogs can be touched.
     */
    private final Handler handler = new Handler();
    private final List<AudioItem> items = new ArrayList<>();
    private SongAdapter adapter;
    private AudioCacheService cacheService;
    /**
     * The pending InfoTimeout, kept so stopWait can remove it; null when none is waiting.
     */
    private Runnable waitTimeout;
    /**
     * The current info request; its onPostExecute compares itself with this field to drop answers
     * from requests that were replaced or cancelled.
     */
    private AsyncTask<String, Void, TrackInfo> infoRequest;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Until this runs, cacheService is null and taps cache nothing.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            cacheService.setCurrentFile(AUDIO_CACHE_FILENAME, true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so handleLoadResult stops sending downloads to a service that is gone.
            cacheService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every other action in the filter, LOADED or EXPANDED, means a playlist is now in
            // memory and leads to showPlaylist.
            if (Audio556345_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                // No saved playlist yet: expand a new one from the song arrays and save it.
                Audio556345_PlaylistManager.setCurrentPlaylist(
                        new Playlist.PlaylistExpander(PLAYLIST_ID, getString(R.string.app_name)).toPlaylist());
                // The expansion service fills in the items from the four string arrays; its
                // EXPANDED broadcast comes back to this receiver and shows the list.
                startService(new Intent(Audio556345_PlaylistManager.ACTION_EXPAND, null, Audio556345.this, Audio556345_PlaylistManager.class)
                        .putExtra(Audio556345_PlaylistManager.EXTRA_FILES_RES_ID, R.array.files)
                        .putExtra(Audio556345_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.titles)
                        .putExtra(Audio556345_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.descriptions)
                        .putExtra(Audio556345_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
                        .putExtra(Audio556345_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME)
                        .putExtra(Audio556345_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
            } else {
                showPlaylist();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        adapter = new SongAdapter();
        final RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        // DetachingRecyclerView drops its adapter when it leaves the window.
        list.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                list.setAdapter(adapter);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });

        // Started as well as bound, so the cache service keeps running when this activity unbinds.
        startService(new Intent("com.example.donwilliamsbestsongs.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter(Audio556345_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audio556345_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(Audio556345_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load request below, so the reply to that request
        // can't be missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // A playlist already in memory is shown at once without reloading the file.
        if (Audio556345_PlaylistManager.getCurrentPlaylist() != null) {
            showPlaylist();
        } else {
            startService(Audio556345_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
        }
    }

    @Override
    protected void onDestroy() {
        // The info request and timer are dropped first so neither calls back into a destroyed
        // activity.
        cancelGetInfo();
        stopWait();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * Copies the current playlist's items into the adapter's list; with no playlist the list is
     * shown empty.
     */
    private void showPlaylist() {
        items.clear();
        final Playlist pl = Audio556345_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
            items.addAll(pl.items);
        }
        adapter.notifyDataSetChanged();
    }

    private void loadItem(final AudioItem item) {
        // Cleared so the toast in handleLoadResult only shows a message from this load.
        errorMessage = null;
        new AudioLoader(this, new ItemLoadListener(this, item)).execute(item);
    }

    /**
     * Keeps each track in the audio cache, or tells why there are none.
     */
    void handleLoadResult(final AudioItem item, final PlaylistResult result) {
        // Tracks are empty only when a playlist file failed to load or had no entries, and
        // AudioLoader reports both through onStatus before its result, so errorMessage is set by
        // then.
        if (result.tracks.isEmpty()) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        } else if (cacheService != null) {
            for (String url : result.tracks) {
                cacheService.download(url);
            }
        }
    }

    private void getInfo(final AudioItem item) {
        // Any earlier request and timer are dropped so only one info lookup is in flight.
        cancelGetInfo();
        stopWait();
        showDialog(3);
        waitTimeout = new InfoTimeout(this, item);
        // After 10 seconds InfoTimeout opens dialog 2 with only title and url, unless the answer
        // arrives first and stopWait removes it.
        handler.postDelayed(waitTimeout, INFO_TIMEOUT_MILLIS);
        final TrackInfoListener listener = new ItemInfoListener(this, item);
        infoRequest = new AsyncTask<String, Void, TrackInfo>() {
            private boolean failed;

            @Override
            protected TrackInfo doInBackground(String... urls) {
                // Only runtime exceptions from TrackInfo.read count as failure; a null return goes
                // to the listener, which shows empty fields.
                try {
                    return TrackInfo.read(urls[0]);
                } catch (RuntimeException e) {
                    failed = true;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(TrackInfo info) {
                // A request dropped by cancelGetInfo, whether by the timeout or a newer long
                // press, no longer matches infoRequest and its answer is ignored.
                if (infoRequest != this) {
                    return;
                }
                // failed was set on the worker thread; AsyncTask makes writes in doInBackground
                // visible here.
                if (failed) {
                    cancelGetInfo();
                    stopWait();
                    new InfoFailure(Audio556345.this).run();
                } else {
                    listener.onTrackInfo(info);
                }
            }
        }.execute(item.url);
    }

    /**
     * Drops the track info request, so a late answer is ignored.
     */
    void cancelGetInfo() {
        if (infoRequest != null) {
            // cancel(false) lets a running read finish but keeps onPostExecute from running;
            // nulling the field also makes its identity check fail.
            infoRequest.cancel(false);
            infoRequest = null;
        }
    }

    void stopWait() {
        if (waitTimeout != null) {
            // Removing the callback keeps InfoTimeout from opening dialog 2 after the real answer
            // has been shown.
            handler.removeCallbacks(waitTimeout);
            waitTimeout = null;
        }
    }

    /**
     * Puts the current item's info into dialog 2's text.
     */
    void displayInfo() {
        final StringBuilder text = new StringBuilder();
        // Fields are joined in this order with newlines and empty ones skipped: for title "Song",
        // artist "", album "Hits" and url "u" the text is "Song\nHits\nu".
        for (String field : new String[]{itemTitle, infoArtist, infoAlbum, infoGenre, infoExtra, itemUrl}) {
            if (field != null && field.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        infoText = text.toString();
        // dialog 2 is made anew with this text when it is next shown
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        // Not cancelable, so only the answer, the failure or the timeout closes this wait dialog.
        if (id == 3) {
            return new AlertDialog.Builder(this)
                    .setMessage(R.string.getting_track_info)
                    .setCancelable(false)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Passes load results for one item to the activity.
     */
    static final class ItemLoadListener implements AudioLoader.LoadListener {

        final Audio556345 audio;
        final AudioItem item;

        ItemLoadListener(final Audio556345 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onLoaded(final PlaylistResult result) {
            // errorMessage from earlier onStatus calls is already set when this runs, since
            // AudioLoader reports status before its result.
            audio.handleLoadResult(item, result);
        }

        @Override
        public final void onStatus(final String url, final int trackNumber) {
            // Only status codes -3 and -1 store the url as the error message. Other codes are ignored.
            if (trackNumber == -3 || trackNumber == -1) {
                audio.errorMessage = url;
            }
        }
    }

    /**
     * Listener for responses to requests for audio track info.
     */
    static final class ItemInfoListener implements TrackInfoListener {

        final Audio556345 audio;
        final AudioItem item;

        ItemInfoListener(final Audio556345 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo info) {
            // Closes dialog 3 and stops the info request before dialog 2 shows the result.
            audio.removeDialog(3);
            audio.cancelGetInfo();
            audio.itemTitle = item.title;
            // A null info still opens the dialog, with empty artist, album and genre.
            if (info != null) {
                audio.infoArtist = info.artist;
                audio.infoAlbum = info.album;
                audio.infoGenre = info.genre;
            } else {
                audio.infoArtist = "";
                audio.infoAlbum = "";
                audio.infoGenre = "";
            }
            audio.infoExtra = "";
            audio.itemUrl = item.url;
            audio.displayInfo();
            audio.showingInfo = true;
            // Removing the timer keeps InfoTimeout from replacing this dialog later.
            audio.stopWait();
            audio.showDialog(2);
        }
    }

    /**
     * Opens dialog 2 for the item with only its title and url, and all other info fields empty.
     */
    static final class InfoTimeout implements Runnable {

        final Audio556345 audio;
        final AudioItem item;

        InfoTimeout(final Audio556345 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            // Closing dialog 3 and dropping the request makes a late answer fail onPostExecute's
            // identity check.
            audio.removeDialog(3);
            audio.cancelGetInfo();
            audio.stopWait();
            audio.itemTitle = item.title;
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
            audio.infoExtra = "";
            audio.itemUrl = item.url;
            audio.displayInfo();
            audio.showingInfo = true;
            audio.showDialog(2);
        }
    }

    /**
     * Closes dialog 3 and tells the user that track info could not be fetched.
     */
    static final class InfoFailure implements Runnable {

        final Audio556345 audio;

        InfoFailure(final Audio556345 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            // getInfo has already dropped the request and timer before this runs.
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the activity's items list; each holder reads its current item at click time.
     */
    private final class SongAdapter extends RecyclerView.Adapter<SongAdapter.Holder> {

        final class Holder extends RecyclerView.ViewHolder {
            final TextView text;
            AudioItem item;

            Holder(View view) {
                super(view);
                text = view.findViewById(android.R.id.text1);
                // Listeners are set once per holder and use the item bound last by
                // onBindViewHolder, so a reused row acts on its new song.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadItem(item);
                    }
                });
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        getInfo(item);
                        return true;
                    }
                });
            }
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            holder.item = items.get(position);
            holder.text.setText(holder.item.title);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
