/*
 * Robolectric tests that drive Audio556345_PlaylistManager through its SAVE, LOAD, EXPAND and
 * CANCEL intents and check the status it stores, the broadcasts it sends and the current playlist.
 * Each test gets a fresh Host, and got is registered at construction so it records every broadcast
 * from the first job on. run starts jobs, waits for a given number of new broadcasts, then reads
 * the stored status; reset clears the shared current playlist so tests don't see each other's
 * state.
 */
package com.elrerex.donwilliamsbestsongs;

import static com.elrerex.donwilliamsbestsongs.Audio556345_PlaylistManager.*;
import static com.elrerex.donwilliamsbestsongs.PlaylistStatus.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private final Host host = new Host();
    /**
     * Initialized after host, so the receiver goes on the freshly reset broadcast manager.
     */
    private final List<Intent> got = host.listen(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_EXPANDED,
            BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR);

    @Before
    public void reset() {
        setCurrentPlaylist(null);
    }

    private Intent job(String action, String file) {
        return new Intent(action, null, host.app, Audio556345_PlaylistManager.class).putExtra(EXTRA_FILENAME, file);
    }

    private PlaylistStatus run(int broadcasts, Intent... jobs) throws InterruptedException {
        // Counts from the current size, so run(1, ...) waits for one more broadcast; got is never
        // cleared, so indexes given to extra count from the test's first broadcast.
        int n = got.size() + broadcasts;
        for (Intent job : jobs) {
            host.app.startService(job);
        }
        // If fewer broadcasts come than expected, runUntil fails after ten seconds.
        host.runUntil(() -> got.size() >= n);
        return readStatus(host.app);
    }

    private String extra(int i, String name) {
        return got.get(i).getStringExtra(name);
    }

    private static Playlist playlist(String... urls) {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("p1", "Best");
        // Distinct non-default values, so dump shows any play-state field that saving, loading or
        // expanding drops.
        e.currentItem = 1;
        e.shuffleMode = 2;
        e.repeatMode = 3;
        e.currentPosition = 4567;
        // The same array fills url, title, description and track type, so item "a" dumps as
        // "a,a,a,a".
        return e.addItems(urls, urls, urls, urls).toPlaylist();
    }

    private static String dump(Playlist p) {
        StringBuilder s = new StringBuilder(p.id + "|" + p.name + "|" + p.currentItem + "|" + p.shuffleMode + "|"
                + p.repeatMode + "|" + p.currentPosition);
        for (AudioItem i : p.items) {
            s.append("|").append(i.url).append(",").append(i.title).append(",").append(i.description).append(",").append(i.trackType);
        }
        return s.toString();
    }

    @Test // SAVE writes the current playlist; LOAD reads it back FRESH, and STALE once older than the max age
    public void savedPlaylistLoadsFreshThenStale() throws Exception {
        Playlist p = playlist("a", "b");
        setCurrentPlaylist(p);
        assertEquals(SAVED, run(1, job(ACTION_SAVE, "pl")));
        setCurrentPlaylist(null);
        assertEquals(FRESH, run(1, createLoadIntent(host.app, "pl")));
        assertEquals(dump(p), dump(getCurrentPlaylist()));
        long t = System.currentTimeMillis();
        // Waits until the clock passes t + 1 ms, so the file is older than the 1 ms maximum age
        // used next.
        host.runUntil(() -> System.currentTimeMillis() > t + 1);
        assertEquals(STALE, run(1, job(ACTION_LOAD, "pl").putExtra(EXTRA_MAX_FILE_AGE, 1L)));
        assertEquals(asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED"), Host.actions(got));
        assertEquals("p1", extra(1, EXTRA_PLAYLIST_ID));
        assertEquals("STALE", extra(2, EXTRA_STATUS));
    }

    @Test // a missing file, a file that is no playlist and an empty name all give no playlist
    public void failedLoadsGiveNoPlaylist() throws Exception {
        assertEquals(NOT_FOUND, run(1, createLoadIntent(host.app, "none")));
        try (OutputStream out = host.app.openFileOutput("junk", 0)) {
            out.write("not a playlist\n".getBytes());
        }
        // Only the broadcast is checked here, not the stored status.
        run(1, createLoadIntent(host.app, "junk"));
        assertEquals(ERROR_LOADING, run(1, createLoadIntent(host.app, "")));
        assertEquals(asList("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"), Host.actions(got));
        assertEquals("NOT_FOUND", extra(0, EXTRA_STATUS));
        assertNull(getCurrentPlaylist());
    }

    @Test // EXPAND makes one item per array entry, keeps the play state, hands the audio service the expanded playlist, then saves
    public void expandKeepsPlayStateAndSaves() throws Exception {
        setCurrentPlaylist(playlist("old"));
        // Two broadcasts are awaited: PLAYLIST_EXPANDED, then PLAYLIST_SAVED.
        assertEquals(SAVED, run(2, job(ACTION_EXPAND, "ex").putExtra(EXTRA_FILES_RES_ID, R.array.files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.titles).putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.track_types).putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)));
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), Host.actions(got));
        assertEquals("p1|Best|1|2|3|4567|http://localhost:8000/song1.mp3,Song One,First placeholder song,mp3"
                + "|http://localhost:8000/song2.mp3,Song Two,Second placeholder song,mp3"
                + "|http://localhost:8000/song3.m3u,Song Three,Third placeholder song, as a playlist,m3u",
                dump(getCurrentPlaylist()));
        assertTrue(host.app.getFileStreamPath("ex").exists());
        // The expanded playlist reaches AudioService through its static field.
        assertEquals(3, AudioService.playlist.items.size());
    }

    @Test // EXPAND fails without a current playlist, and is cancelled by a CANCEL sent before it
    public void expandErrorsAndCancel() throws Exception {
        assertEquals(ERROR_EXPANDING, run(1, job(ACTION_EXPAND, null)));
        Playlist p = playlist("a");
        setCurrentPlaylist(p);
        // Both jobs are queued before runUntil runs, so CANCEL is delivered first, with the lower
        // start id.
        assertEquals(CANCELLED_EXPANDING, run(1, job(ACTION_CANCEL, null), job(ACTION_EXPAND, null)));
        assertEquals(asList("ERROR", "ERROR"), Host.actions(got));
        assertEquals("p1", extra(1, EXTRA_PLAYLIST_ID));
        // assertSame shows the cancelled expand left the very same playlist object in place.
        assertSame(p, getCurrentPlaylist());
    }
}
