/*
 * Drives the main activity under Robolectric through three cases: startup from the resource arrays
 * and then from the saved playlist; taps that cache the tracks of .m3u songs served by a local
 * Host.Server; and long presses that show tags supplied through ShadowMediaMetadataRetriever.
 * setUp clears the static current playlist and cache map so no test inherits another's state.
 * tearDown undoes the executor override and stops any server.
 */
package com.elrerex.donwilliamsbestsongs;

import static android.media.MediaMetadataRetriever.*;
import static android.os.Looper.getMainLooper;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio556345Test {
    /**
     * There is one Host per test instance; server stays null unless a test needs HTTP, which is
     * why tearDown checks it.
     */
    private final Host host = new Host();
    private Host.Server server;

    @Before
    public void setUp() {
        Audio556345_PlaylistManager.setCurrentPlaylist(null);
        // Static maps outlive a single test, so the one stored under the activity's cache file
        // name is dropped.
        AudioCacheService.putCacheMap(Audio556345.AUDIO_CACHE_FILENAME, null);
    }

    @After
    public void tearDown() {
        // Undoes the PausedExecutorService that longPressShowsTrackInfo installs, so later tests
        // run AsyncTasks normally.
        ShadowPausedAsyncTask.reset();
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Waits for exactly rows children; every test passes 3, the length of both the resource arrays
     * and the hand-built playlist.
     */
    private ActivityController<Audio556345> start(int rows) throws InterruptedException {
        host.bindable(AudioCacheService.class);
        ActivityController<Audio556345> c = Robolectric.buildActivity(Audio556345.class).setup();
        host.runUntil(() -> list(c.get()).getChildCount() == rows);
        return c;
    }

    /**
     * Measuring and laying out on every call makes the RecyclerView create rows for its current
     * data; 480 by 800 leaves room for all three.
     */
    private static RecyclerView list(Audio556345 a) {
        RecyclerView l = a.findViewById(R.id.list);
        l.measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(800, EXACTLY));
        l.layout(0, 0, 480, 800);
        return l;
    }

    private static List<String> titles(Audio556345 a) {
        List<String> t = new ArrayList<>();
        RecyclerView l = list(a);
        for (int i = 0; i < l.getChildCount(); i++) {
            t.add(((TextView) l.getChildAt(i)).getText().toString());
        }
        return t;
    }

    private static String message() {
        // String.valueOf turns a null message into "null", so the equals in the long-press waits
        // never throws.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test // first start expands the arrays and saves them; the next start loads the saved file
    public void startsFromArraysThenFromSavedPlaylist() throws Exception {
        ActivityController<Audio556345> c = start(3);
        Audio556345 a = c.get();
        List<String> expected = Arrays.asList(a.getResources().getStringArray(R.array.titles));
        assertEquals(expected, titles(a));
        // The save finishes after the rows appear, so the test polls for it before tearing the
        // activity down.
        host.runUntil(() -> a.getFileStreamPath(Audio556345.PLAYLIST_FILENAME).exists()
                && Audio556345_PlaylistManager.readStatus(a) == PlaylistStatus.SAVED);
        c.pause().stop().destroy();

        // Dropping the in-memory playlist makes the second start read the saved file; its status
        // is then FRESH rather than SAVED.
        Audio556345_PlaylistManager.setCurrentPlaylist(null);
        Audio556345 b = start(3).get();
        assertEquals(PlaylistStatus.FRESH, Audio556345_PlaylistManager.readStatus(b));
        assertEquals(expected, titles(b));
    }

    @Test // a tap caches each track of an .m3u song; one that can't be fetched or has no tracks shows why
    public void tapDownloadsPlaylistTracksOrToastsError() throws Exception {
        server = new Host.Server();
        String t1 = server.answer("/t1.mp3", 200, "audio/mpeg", new byte[]{1, 2, 3});
        String t2 = server.answer("/t2.mp3", 200, "audio/mpeg", new byte[]{4, 5});
        // Holds one absolute entry and one relative entry; the relative t2.mp3 resolves against
        // the .m3u URL, which is why the wait below can key the cache on t2.
        String m3u = server.answer("/s.m3u", 200, "audio/x-mpegurl", ("#EXTM3U\n" + t1 + "\nt2.mp3\n").getBytes());
        // No answer is set for this path, so fetching it fails.
        String missing = server.url("/missing.m3u");
        String empty = server.answer("/e.m3u", 200, "audio/x-mpegurl", "#EXTM3U\n".getBytes());
        // Set before start, so the list shows A, B and C; the expander accepts null descriptions
        // and track types.
        Audio556345_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("p", "P").addItems(
                new String[]{m3u, missing, empty}, new String[]{"A", "B", "C"}, new String[3], new String[3]).toPlaylist());
        Audio556345 a = start(3).get();
        AudioCacheService cache = host.service(AudioCacheService.class);

        list(a).getChildAt(0).performClick();
        host.runUntil(() -> cache.getCacheItem(t1).state == CacheItem.State.DOWNLOADED
                && cache.getCacheItem(t2).state == CacheItem.State.DOWNLOADED);
        // The byte counts show each body reached its cache path.
        assertEquals(3, new File(cache.getCachePath(t1)).length());
        assertEquals(2, new File(cache.getCachePath(t2)).length());
        assertNull(ShadowToast.getLatestToast());

        list(a).getChildAt(1).performClick();
        host.runUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(a.getString(R.string.unable_to_load, missing), ShadowToast.getTextOfLatestToast());

        list(a).getChildAt(2).performClick();
        // A toast is already showing, so the wait is on the count reaching two rather than on a
        // non-null toast.
        host.runUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(a.getString(R.string.no_tracks_in, empty), ShadowToast.getTextOfLatestToast());
    }

    @Test // a long press shows the tags, a toast when they can't be read, and title and url after the time-out
    public void longPressShowsTrackInfo() throws Exception {
        Audio556345 a = start(3).get();
        String[] urls = a.getResources().getStringArray(R.array.files);
        String[] titles = a.getResources().getStringArray(R.array.titles);
        // Tags exist for the first URL only. The second URL throws on setDataSource, which
        // TrackInfo.read passes on as a RuntimeException.
        ShadowMediaMetadataRetriever.addMetadata(urls[0], METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(urls[0], METADATA_KEY_ALBUM, "Alb");
        ShadowMediaMetadataRetriever.addMetadata(urls[0], METADATA_KEY_GENRE, "Gen");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(urls[1]), new IllegalArgumentException());
        String waiting = a.getString(R.string.getting_track_info);

        list(a).getChildAt(0).performLongClick();
        host.runUntil(() -> !message().equals(waiting));
        // The message is the title, then artist, album and genre, then the URL, one per line.
        assertEquals(titles[0] + "\nAnn\nAlb\nGen\n" + urls[0], message());

        list(a).getChildAt(1).performLongClick();
        host.runUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // Background work now queues without running, so the lookup for the third row never
        // finishes; idle runs only main-thread tasks, and the dialog keeps the waiting text.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        list(a).getChildAt(2).performLongClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(waiting, message());
        // Advancing the clock by the time-out makes the fallback show the title and URL.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Audio556345.INFO_TIMEOUT_MILLIS));
        assertEquals(titles[2] + "\n" + urls[2], message());
    }
}
