/*
 * Exercises AudioCacheService through intents and the broadcasts it answers with, which are
 * collected in got in arrival order. Each test starts services with action and extra names built
 * from the prefixes below, then waits on that list. The cache files hold one tab-separated line
 * per entry: key, file name, size, state and pinned flag. setUp clears the static maps of all four
 * file names, so each test starts with none in memory.
 */
package com.elrerex.donwilliamsbestsongs;

import static com.elrerex.donwilliamsbestsongs.CacheItem.State.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * A prefixes the AudioCache actions and broadcasts; X prefixes every extra name.
     */
    static final String P = "com.example.donwilliamsbestsongs.", A = P + "AudioCache.", X = P + "extra.";
    static final String C = "cache.txt", O = "other.txt", N = "next.txt", S = "small.txt";
    Host host;
    Host.Server server;
    List<Intent> got;
    /**
     * s2 is built only by the reload part and is destroyed in tearDown when present.
     */
    AudioCacheService s, s2;

    @Before
    public void setUp() throws Exception {
        for (String n : new String[]{C, O, N, S}) AudioCacheService.putCacheMap(n, null);
        host = new Host();
        server = new Host.Server();
        String[] acts = "STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED LOADED SAVED CANCELLED ERROR".split(" ");
        for (int i = 0; i < acts.length; i++) acts[i] = A + "broadcast." + acts[i];
        got = host.listen(acts);
        s = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop();
        s.onDestroy();
        if (s2 != null) s2.onDestroy();
    }

    void start(String action, String extra, String value) {
        host.app.startService(new Intent(A + "action." + action, null, host.app, AudioCacheService.class).putExtra(X + extra, value));
    }

    /**
     * Any matching broadcast already in got satisfies the wait, so tests clear got before waiting
     * again on an action seen earlier.
     */
    void await(String action) throws InterruptedException {
        host.runUntil(() -> Host.actions(got).contains(action));
    }

    List<String> vals(String action, String extra, String file) {
        List<String> r = new ArrayList<>();
        // Iterates a copy because broadcasts can still be added to got meanwhile; a null file
        // accepts any FILE extra.
        for (Intent i : new ArrayList<>(got))
            if (i.getAction().equals(A + "broadcast." + action) && (file == null || file.equals(i.getStringExtra(X + "FILE"))))
                r.add(i.getStringExtra(X + extra));
        return r;
    }

    String read(String name) throws Exception {
        return new String(Files.readAllBytes(host.app.getFileStreamPath(name).toPath()), UTF_8);
    }

    @Test // bound service downloads, pins and saves; repeat, DELETE, LOAD_CACHE of a missing file, SAVE_CACHE and reload
    @SuppressWarnings("unchecked")
    public void downloadDeleteSaveAndReload() throws Exception {
        // The binder from onBind hands back the same instance the test created.
        AudioCacheService svc = ((ServiceBinder<AudioCacheService>) s.onBind(new Intent(host.app, AudioCacheService.class))).getService();
        assertSame(s, svc);

        // With C current, both downloads land in its map, and the save that follows is reported
        // with FILENAME C.
        svc.setCurrentFile(C, true);
        String a = server.answer("/a.mp3", 200, "audio/mpeg", new byte[]{1, 2, 3});
        String b = server.answer("/b.mp3", 200, "audio/mpeg", new byte[]{4, 5});
        start("DOWNLOAD", "FROM_URI", a);
        start("DOWNLOAD", "FROM_URI", b);
        // One SAVED covers both downloads; the checks below find both finished.
        await("SAVED");
        for (String k : new String[]{a, b}) {
            assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), vals("STATUS_CHANGE", "STATUS", k));
            assertTrue(svc.getCacheItem(k).pinned);
        }
        assertEquals(asList(a, b), vals("DOWNLOADED", "FROM_URI", null));
        assertEquals(asList(C), vals("SAVED", "FILENAME", null));
        String saved = read(C);
        // Each line holds the URL key, the file name taken from the last path segment, a size
        // written as 0, the state and the pin.
        assertTrue(saved, saved.contains(a + "\ta.mp3\t0\tDOWNLOADED\ttrue\n") && saved.contains(b + "\tb.mp3\t0\tDOWNLOADED\ttrue\n"));

        got.clear();
        start("DOWNLOAD", "FROM_URI", a);
        await("ALREADY_IN_CACHE");
        assertEquals(asList(a), vals("ALREADY_IN_CACHE", "FROM_URI", null));
        got.clear();
        // A new download ends in SAVED, which shows that nothing from the repeat was still
        // pending.
        start("DOWNLOAD", "FROM_URI", server.answer("/c.mp3", 200, "audio/mpeg", new byte[]{6}));
        await("SAVED"); // the ALREADY_IN_CACHE answer left no download outstanding
        File fa = new File(svc.getCachePath(a));
        assertTrue(fa.exists());
        // Deleting removes the file and resets the entry to READY and unpinned instead of dropping
        // it.
        start("DELETE", "FROM_URI", a);
        await("DELETED");
        assertFalse(fa.exists());
        assertEquals(asList(a), vals("DELETED", "FROM_URI", null));
        assertEquals(READY, svc.getCacheItem(a).state);
        assertFalse(svc.getCacheItem(a).pinned);
        start("LOAD_CACHE", "FILENAME", "missing.txt");
        await("ERROR");

        got.clear();
        start("SAVE_CACHE", "FILENAME", C);
        await("SAVED");
        // Destroying the service, dropping the static map and building a new service makes s2 read
        // C from disk.
        svc.onDestroy();
        AudioCacheService.putCacheMap(C, null);
        s2 = Robolectric.buildService(AudioCacheService.class).create().get();
        s2.setCurrentFile(C, false);
        await("LOADED");
        // The deleted entry comes back READY and unpinned, while b keeps its state, pin and file
        // name.
        assertEquals(READY, s2.getCacheItem(a).state);
        assertFalse(s2.getCacheItem(a).pinned);
        assertEquals(DOWNLOADED, s2.getCacheItem(b).state);
        assertTrue(s2.getCacheItem(b).pinned);
        assertEquals("b.mp3", s2.getFileName(b));
    }

    @Test // MERGE_AND_DELETE folds another file in; a download for another file goes through AudioCacheUpdater
    public void otherCacheFiles() throws Exception {
        s.setCurrentFile(C, false);
        // This entry is made before the merge and is checked below to survive it.
        s.setState("L", DOWNLOADED);
        try (OutputStream out = host.app.openFileOutput(O, 0)) {
            out.write("O\to.mp3\t0\tDOWNLOADED\ttrue\n".getBytes(UTF_8));
        }
        assertFalse(AudioCacheService.isNotFound(host.app, O));
        // AudioCacheLoader, a separate service, reads O into the current map C, broadcasts LOADED
        // and deletes O.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(X + "FILENAME", O).putExtra(X + "MERGE_AND_DELETE", true));
        host.runUntil(() -> vals("LOADED", "FILENAME", null).contains(O) && !host.app.getFileStreamPath(O).exists());
        assertTrue(s.contains("L"));
        assertEquals("o.mp3", s.getFileName("O"));
        assertTrue(AudioCacheService.getCacheMap(C).contains("O"));
        // Afterwards O has no map of its own, and with its file gone isNotFound turns true.
        assertNull(AudioCacheService.getCacheMap(O));
        assertTrue(AudioCacheService.isNotFound(host.app, O));

        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("wc.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // Sends a FileDownloader DOWNLOADED broadcast for cache file N rather than the current C,
        // with autoplay on and a PendingIntent to fire.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(P + "FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(X + "AUDIO_CACHE_FILENAME", N).putExtra(X + "FROM_URI", "U")
                .putExtra(X + "TO_PATH", "/m/u.mp3").putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));
        host.runUntil(() -> vals("DOWNLOADED", "FROM_URI", null).contains("U"));
        assertEquals(asList("/m/u.mp3"), vals("DOWNLOADED", "TO_PATH", null));
        // U has no path segment, so u.mp3 comes from TO_PATH /m/u.mp3.
        assertEquals("U\tu.mp3\t0\tDOWNLOADED\ttrue\n", read(N));
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> "wc.PLAY".equals(i.getAction())));
        // The current map gains nothing; only N's file is written.
        assertFalse(s.contains("U"));
    }

    @Test // an unpinned entry pushed out of a full map loses its file and is reported DELETED
    public void overflowDeletesFile() throws Exception {
        // With 1 as its first argument, the map is full after one entry, as the eviction below
        // shows.
        AudioCacheMap m = new AudioCacheMap(1, null);
        AudioCacheService.putCacheMap(S, m);
        s.setCurrentFile(S, false);
        // k1 gets a file name but no pin, so it can be pushed out.
        m.setFileName("k1", "k1.mp3");
        File f = new File(s.getCachePath("k1"));
        // Creates a real file at k1's cache path, so its deletion can be seen.
        f.getParentFile().mkdirs();
        assertTrue(f.createNewFile());
        // Adding k2 pushes k1 out. Its DELETED broadcast carries the key as FROM_URI and the
        // file's absolute path as TO_PATH.
        s.setState("k2", QUEUED);
        await("DELETED");
        assertFalse(f.exists());
        assertEquals(asList("k1"), vals("DELETED", "FROM_URI", null));
        assertEquals(asList(f.getAbsolutePath()), vals("DELETED", "TO_PATH", null));
        assertFalse(s.contains("k1"));
    }
}
