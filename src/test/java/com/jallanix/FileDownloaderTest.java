/*
 * Runs FileDownloader synchronously against a local server that sends 5 MiB of seeded random bytes
 * as audio/mpeg, and checks the broadcasts it sends. run() records the broadcasts, builds the
 * service, handles one intent and idles the main looper to deliver them. To test cancelling, the
 * server's handler delivers the queued CANCEL intents to the running service before it answers, so
 * they arrive mid-download. message() and cancel() wrap run() for the error and cancel cases.
 */
package com.jallanix;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    static final String X = "com.jallanix.extra.", B = "com.jallanix.FileDownloader.broadcast.",
            FROM = X + "FROM_URI", TO = X + "TO_PATH", TS = X + "TIMESTAMP";
    static final String[] ALL = {B + "DOWNLOADING", B + "PROGRESS", B + "DOWNLOADED", B + "CANCELLED",
            B + "ERROR"};
    /**
     * 5 << 20 is 5,242,880 bytes; seed 1 makes the bytes the same on every run.
     */
    static final byte[] BODY = new byte[5 << 20];
    static { new Random(1).nextBytes(BODY); }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    HttpServer server;
    /**
     * Volatile because the server's handler thread reads the service that the test thread sets in
     * run().
     */
    volatile FileDownloader service;
    volatile Intent[] cancels = {};
    volatile String accept;

    /** Serves BODY as audio/mpeg; sends the CANCEL intents to the running service first. */
    @Before public void serve() throws Exception {
        Host.reset();
        // Port 0 lets the system pick a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", e -> {
            accept = e.getRequestHeaders().getFirst("Accept");
            // Runs on the server thread while handleIntent is still waiting for the response, so
            // each cancel reaches a download in progress.
            for (Intent c : cancels) service.onStartCommand(c, 0, 2);
            e.getResponseHeaders().set("Content-Type", "audio/mpeg");
            e.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = e.getResponseBody()) { out.write(BODY); }
        });
        server.start();
    }

    @After public void stop() { server.stop(0); }

    String url(String path) { return Host.url(server, path); }

    Intent get(String uri, File to) {
        return new Intent(Host.app(), FileDownloader.class).putExtra(FROM, uri).putExtra(TO, to.getPath());
    }

    /** Runs the intent through a new FileDownloader; returns the broadcasts it sent. */
    List<Intent> run(Intent intent) {
        List<Intent> seen = Host.record(ALL);
        IntentServiceController<FileDownloader> c = Robolectric.buildIntentService(FileDownloader.class, intent).create();
        service = c.get();
        // handleIntent does the whole download on the test thread; idling then delivers the
        // broadcasts it queued.
        c.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return seen;
    }

    String message(List<Intent> seen) {
        List<String> actions = Host.actions(seen);
        // A failed run must end in ERROR and never report DOWNLOADED; the last broadcast carries
        // the message.
        assertEquals("ERROR", actions.get(actions.size() - 1));
        assertFalse(actions.contains("DOWNLOADED"));
        return seen.get(seen.size() - 1).getStringExtra(X + "ERROR_MESSAGE");
    }

    @Test public void downloads() throws Exception {
        File to = new File(tmp.getRoot(), "a.mp3");
        List<Intent> seen = run(get(url("/a.mp3"), to).putExtra(X + "ACCEPT_HEADER", "audio/*"));
        assertEquals("audio/*", accept);
        assertEquals(asList("DOWNLOADING", "PROGRESS", "PROGRESS", "PROGRESS", "DOWNLOADED"), Host.actions(seen));
        long last = 0;
        for (Intent p : seen.subList(1, 4)) {
            long bytes = p.getLongExtra(X + "PROGRESS_BYTES", 0);
            assertEquals(BODY.length, p.getLongExtra(X + "TOTAL_BYTES", 0));
            // Each progress step is at least 2 MiB (2 << 20 = 2,097,152 bytes) past the last,
            // except the final one. For 5 MiB, for example, steps at 2 MiB, 4 MiB and 5 MiB give
            // the three PROGRESS broadcasts.
            assertTrue(bytes == BODY.length || bytes - last >= 2 << 20);
            last = bytes;
        }
        assertEquals(BODY.length, last);
        assertEquals(to.getAbsolutePath(), seen.get(4).getStringExtra(TO));
        assertArrayEquals(BODY, Files.readAllBytes(to.toPath()));

        File guessed = new File(tmp.getRoot(), "song.mp3");
        // A directory as TO_PATH gets a file named from the URL's last segment, here song.mp3.
        seen = run(get(url("/dir/song.mp3"), tmp.getRoot()));
        assertEquals(guessed.getAbsolutePath(), seen.get(seen.size() - 1).getStringExtra(TO));
        assertArrayEquals(BODY, Files.readAllBytes(guessed.toPath()));

        Files.write(to.toPath(), new byte[1]);
        // An existing one-byte file with OVERWRITE false gives DOWNLOADED alone and keeps its
        // single byte.
        seen = run(get(url("/a.mp3"), to).putExtra(X + "OVERWRITE", false));
        assertEquals(asList("DOWNLOADED"), Host.actions(seen));
        assertEquals(1, to.length());
    }

    @Test public void reportsErrors() throws Exception {
        assertEquals(Host.app().getString(R.string.error_invalid_parameters),
                message(run(new Intent(Host.app(), FileDownloader.class))));
        File to = tmp.newFile();
        ArrayList<String> types = new ArrayList<>(asList("text/html", "audio/mpeg"));
        // The service answers with audio/mpeg, which the list marks as unacceptable.
        assertEquals("Unacceptable content type audio/mpeg",
                message(run(get(url("/a"), to).putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", types))));
        server.stop(0);
        server = Host.serve(404, "text/plain", "gone".getBytes());
        assertEquals("HTTP 404 Not Found", message(run(get(url("/a"), to))));
    }

    List<String> cancel(Intent... cancels) throws Exception {
        this.cancels = cancels;
        File to = new File(tmp.getRoot(), "c");
        // The download carries TIMESTAMP 200; the cancels in each call differ from it only in URI
        // and timestamp.
        List<String> actions = Host.actions(run(get(url("/c"), to).putExtra(TS, 200L)));
        // The file holds the whole body exactly when DOWNLOADED was sent.
        assertEquals(actions.contains("DOWNLOADED"), to.length() == BODY.length);
        return actions;
    }

    @Test public void cancelsTheRunningDownload() throws Exception {
        Intent c = new Intent(Host.app(), FileDownloader.class).setAction("com.jallanix.FileDownloader.action.CANCEL");
        List<String> stopped = asList("DOWNLOADING", "CANCELLED", "CANCELLED");
        // A cancel for the same URI with timestamp 300, or one with no extras, stops the download
        // with two CANCELLED broadcasts. A cancel with timestamp 100, together with one for
        // another URI, lets it finish.
        assertEquals(stopped, cancel(new Intent(c).putExtra(FROM, url("/c")).putExtra(TS, 300L)));
        assertEquals(stopped, cancel(c));
        assertEquals(asList("DOWNLOADING", "PROGRESS", "PROGRESS", "PROGRESS", "DOWNLOADED"),
                cancel(new Intent(c).putExtra(FROM, url("/c")).putExtra(TS, 100L), new Intent(c).putExtra(FROM, url("/d"))));
    }
}
