/*
 * Starts FileDownloader with FROM_URI and TO_PATH extras and checks the sequence of its
 * broadcasts, collected in got and compared by short action name. run clears got, starts one
 * request and waits until the list ends in DOWNLOADED or ERROR. cancels instead counts broadcasts,
 * holding a slow local server on a semaphore so that a download stays in progress while cancels
 * arrive.
 */
package com.elrerex.donwilliamsbestsongs;

import static com.elrerex.donwilliamsbestsongs.Host.actions;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    static final String X = "com.example.donwilliamsbestsongs.extra.", F = "com.example.donwilliamsbestsongs.FileDownloader.";
    static final byte[] ABC = "abc".getBytes();
    final Host host = new Host();
    final Host.Server server;
    /**
     * Relies on host being initialised above it, since field initialisers run in order.
     */
    final List<Intent> got = host.listen(F + "broadcast.DOWNLOADING", F + "broadcast.PROGRESS",
            F + "broadcast.DOWNLOADED", F + "broadcast.CANCELLED", F + "broadcast.ERROR");
    final File file = new File(host.app.getCacheDir(), "a.mp3");

    public FileDownloaderTest() throws Exception {
        server = new Host.Server();
    }

    @After
    public void stop() {
        server.stop();
    }

    Intent get(String url, File to) {
        return new Intent(host.app, FileDownloader.class).putExtra(X + "FROM_URI", url).putExtra(X + "TO_PATH", to.getPath());
    }

    List<String> run(Intent intent) throws Exception {
        got.clear();
        host.app.startService(intent);
        // Matches the list's string form: [DOWNLOADING, PROGRESS, DOWNLOADED] ends in
        // "DOWNLOADED]".
        host.runUntil(() -> actions(got).toString().matches(".*(DOWNLOADED|ERROR)]"));
        return actions(got);
    }

    String last(String extra) {
        return got.get(got.size() - 1).getStringExtra(X + extra);
    }

    @Test // a file path and a folder each get the bytes, with progress on the way
    public void downloads() throws Exception {
        String url = server.answer("/song.mp3", 200, "audio/mpeg", ABC);
        assertEquals(asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), run(get(url, file)));
        // The 3-byte body is reported in one PROGRESS carrying all 3 bytes.
        assertEquals(3, got.get(1).getLongExtra(X + "PROGRESS_BYTES", 0));
        assertArrayEquals(ABC, Files.readAllBytes(file.toPath()));
        // A folder as TO_PATH takes its name from the URL's last segment, song.mp3, which is
        // reported back in TO_PATH.
        assertEquals(asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), run(get(url, file.getParentFile())));
        assertEquals(new File(file.getParentFile(), "song.mp3").getPath(), last("TO_PATH"));
        assertArrayEquals(ABC, Files.readAllBytes(new File(last("TO_PATH")).toPath()));
    }

    @Test // OVERWRITE false keeps an existing file without fetching (the URL would 404)
    public void keepsExistingFile() throws Exception {
        Files.write(file.toPath(), ABC);
        // Only DOWNLOADED is sent, with no DOWNLOADING, since nothing is fetched.
        assertEquals(asList("DOWNLOADED"), run(get(server.url("/none"), file).putExtra(X + "OVERWRITE", false)));
        assertArrayEquals(ABC, Files.readAllBytes(file.toPath()));
    }

    @Test // an unacceptable type, a 404 and a missing FROM_URI each give ERROR with a message
    public void reportsErrors() throws Exception {
        // The charset parameter doesn't stop the bare text/html in the list from matching.
        String html = server.answer("/page", 200, "text/html; charset=utf-8", ABC);
        assertEquals(asList("DOWNLOADING", "ERROR"), run(get(html, file)
                .putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(asList("text/html")))));
        assertFalse(last("ERROR_MESSAGE").isEmpty());
        assertEquals(asList("DOWNLOADING", "ERROR"), run(get(server.url("/gone"), file)));
        assertFalse(last("ERROR_MESSAGE").isEmpty());
        // Without FROM_URI the request is refused at once: only ERROR is sent, with the
        // invalid-parameters text.
        assertEquals(asList("ERROR"), run(get(null, file)));
        assertEquals(host.app.getString(R.string.error_invalid_parameters), last("ERROR_MESSAGE"));
    }

    Intent cancel(String url, long timestamp) {
        return new Intent(host.app, FileDownloader.class).setAction(F + "action.CANCEL")
                .putExtra(X + "FROM_URI", url).putExtra(X + "TIMESTAMP", timestamp);
    }

    @Test // an older cancel is ignored, a newer one cancels the running download once, and one with no extras cancels too
    public void cancels() throws Exception {
        Semaphore gate = new Semaphore(0);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request blocks until a permit is released, so DOWNLOADING is sent while the reply
        // is held back.
        slow.createContext("/", x -> {
            gate.acquireUninterruptibly();
            x.sendResponseHeaders(200, 3);
            x.getResponseBody().write(ABC);
            x.close();
        });
        slow.start();
        String url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.mp3";
        Intent download = get(url, file).putExtra(X + "TIMESTAMP", 200L);
        host.app.startService(download);
        // Only DOWNLOADING has arrived; the request is waiting at the gate.
        host.runUntil(() -> got.size() == 1);
        // Timestamp 100 is older than the download's 200, so this cancel is ignored and sends
        // nothing.
        host.app.startService(cancel(url, 100L));
        host.runStartedServices();
        gate.release();
        // Releasing the gate lets the download finish; PROGRESS and DOWNLOADED bring the count to
        // 3.
        host.runUntil(() -> got.size() == 3);
        host.app.startService(download);
        host.runUntil(() -> got.size() == 4);
        // Timestamp 300 is newer than 200, so the restarted download is cancelled while the gate
        // still holds its request.
        host.app.startService(cancel(url, 300L));
        host.runUntil(() -> got.size() == 5);
        // The CANCELLED broadcast names the cancelled URL.
        assertEquals(url, last("FROM_URI"));
        // a request with no FROM_URI, queued behind the cancelled download, marks its end with ERROR
        host.app.startService(get(null, file));
        gate.release();
        host.runUntil(() -> got.size() == 6);
        // A CANCEL with no extras still answers CANCELLED, the seventh broadcast.
        host.app.startService(new Intent(host.app, FileDownloader.class).setAction(F + "action.CANCEL"));
        host.runUntil(() -> got.size() == 7);
        slow.stop(0);
        // There are seven broadcasts in all; the ignored cancel added none.
        assertEquals(asList("DOWNLOADING", "PROGRESS", "DOWNLOADED",
                "DOWNLOADING", "CANCELLED", "ERROR", "CANCELLED"), actions(got));
    }
}
