/*
 * Drives AudioCacheService under Robolectric against a local HTTP server that serves BODY as
 * audio/mpeg. svc() clears static state, starts recording every AudioCache broadcast into seen,
 * creates the service and gets it through its binder. Host.settle() then runs the services it
 * started and delivers pending broadcasts. log() turns the broadcasts into a string and clears
 * them, so each assertion covers only what happened since the last call. Every test must call
 * svc() first, because destroy() uses the controller it sets.
 */
package com.jallanix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Stream;

/** Jobs of the audio cache, run through AudioCacheService and the services it starts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes for extras and AudioCache actions. log() strips A plus the 10 characters of
     * "broadcast.", so "com.jallanix.AudioCache.broadcast.SAVED" becomes "SAVED".
     */
    static final String X = "com.jallanix.extra.", A = "com.jallanix.AudioCache.";
    static final byte[] BODY = "ID3 audio".getBytes();
    /**
     * Started once for the class and shared by all tests; the paths differ only to keep cached
     * items apart.
     */
    static HttpServer srv;
    final Application app = Host.app();
    ServiceController<AudioCacheService> c;
    List<Intent> seen;

    @BeforeClass
    public static void serve() throws Exception {
        srv = Host.serve(200, "audio/mpeg", BODY);
    }

    @AfterClass
    public static void stop() {
        srv.stop(0);
    }

    @After
    public void destroy() {
        c.destroy(); // its receivers would outlive the test in LocalBroadcastManager
    }

    /** Creates and binds the service and records every AudioCache broadcast. */
    AudioCacheService svc() throws Exception {
        // Must come before record(), so that the new receiver goes into a fresh
        // LocalBroadcastManager and not one holding receivers from earlier tests.
        Host.reset();
        seen = Host.record(Stream.of("STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "SAVED", "LOADED", "ERROR").map(a -> A + "broadcast." + a).toArray(String[]::new));
        c = Robolectric.buildService(AudioCacheService.class).create();
        // onBind returns a ServiceBinder, and its getService hands back the running instance for
        // direct calls.
        return (AudioCacheService) ((ServiceBinder<?>) c.get().onBind(null)).getService();
    }

    /**
     * For example, cmd("DELETE", u) gives the action A + "action.DELETE" with u as FROM_URI.
     */
    static Intent cmd(String action, String key) {
        return new Intent(A + "action." + action).putExtra(X + "FROM_URI", key);
    }

    /** The broadcasts seen since the last call, STATUS_CHANGE with its status. */
    String log() {
        StringBuilder b = new StringBuilder();
        for (Intent i : seen) {
            String s = i.getStringExtra(X + "STATUS");
            // STATUS_CHANGE carries a STATUS extra, giving entries such as STATUS_CHANGE=QUEUED;
            // the leading space is trimmed at the end.
            b.append(' ').append(i.getAction().substring(A.length() + 10)).append(s == null ? "" : "=" + s);
        }
        seen.clear();
        return b.toString().trim();
    }

    String download(AudioCacheService s, String path) throws Exception {
        String u = Host.url(srv, path);
        assertTrue(s.download(u));
        Host.settle();
        return u;
    }

    @Test
    public void downloadsAudioOnceThenFindsItInTheCache() throws Exception {
        AudioCacheService s = svc();
        Notification[] progress = {null}; // as shown when the download's PROGRESS was handled
        IntentFilter f = new IntentFilter("com.jallanix.FileDownloader.broadcast.PROGRESS");
        f.addCategory(Intent.CATEGORY_DEFAULT);
        // Captures the notification at the moment of PROGRESS, since once the download ends the
        // service leaves the foreground.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress[0] = shadowOf(app.getSystemService(NotificationManager.class))
                        .getNotification(R.id.audio_download_notification);
            }
        }, f);
        String u = Host.url(srv, "/1.mp3");
        s.onStartCommand(cmd("DOWNLOAD", u), 0, 1);
        // Before settling, the download keeps the service in the foreground on the audio_cache
        // channel.
        assertEquals(R.id.audio_download_notification, shadowOf(s).getLastForegroundNotificationId());
        assertEquals("audio_cache", shadowOf(s).getLastForegroundNotification().getChannelId());
        assertFalse(shadowOf(s).isForegroundStopped());
        Host.settle();
        // The progress shown equals the whole body length, 9 bytes here.
        assertEquals(BODY.length, progress[0].extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue(shadowOf(s).isForegroundStopped());
        assertEquals("STATUS_CHANGE=QUEUED STATUS_CHANGE=DOWNLOADING DOWNLOADING STATUS_CHANGE=DOWNLOADED"
                + " DOWNLOADED", log());
        assertArrayEquals(BODY, Files.readAllBytes(new File(s.getItemPath(u)).toPath()));
        assertTrue(s.isItemCached(u));

        // A second download of a cached URI queues nothing and answers from the cache.
        assertTrue(s.download(u));
        Host.settle();
        assertEquals("STATUS_CHANGE=READY ALREADY_IN_CACHE", log());
        assertTrue(shadowOf(s).isForegroundStopped()); // nothing was queued

        // With no active network, download refuses at once and returns false.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(s.download(Host.url(srv, "/2.mp3")));
    }

    @Test
    public void overwriteDownloadsAFreshFile() throws Exception {
        AudioCacheService s = svc();
        String u = download(s, "/again.mp3");
        // The overwritten content shows that OVERWRITE fetches again, not that a cached file is
        // kept.
        Files.write(new File(s.getItemPath(u)).toPath(), "partial".getBytes());
        log();
        s.onStartCommand(cmd("DOWNLOAD", u).putExtra(X + "OVERWRITE", true), 0, 2);
        Host.settle();
        assertEquals("STATUS_CHANGE=QUEUED STATUS_CHANGE=DOWNLOADING DOWNLOADING STATUS_CHANGE=DOWNLOADED"
                + " DOWNLOADED", log());
        assertArrayEquals(BODY, Files.readAllBytes(new File(s.getItemPath(u)).toPath()));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        AudioCacheService s = svc();
        String u = download(s, "/del.mp3");
        File file = new File(s.getItemPath(u));
        log();
        s.onStartCommand(cmd("DELETE", u), 0, 2);
        Host.settle();
        assertFalse(file.exists());
        assertEquals("STATUS_CHANGE=READY DELETED", log());
        // After a delete the item keeps the READY status, but it no longer counts as cached.
        assertEquals(CacheItem.Status.READY, s.getItem(u).status);
        assertFalse(s.isItemCached(u));

        u = download(s, "/gone.mp3");
        file = new File(s.getItemPath(u));
        s.deleteItem(u);
        // Destroying the service before the delete's result arrives must not stop the file from
        // going.
        c.destroy(); // before the delete's result arrives
        Host.settle();
        assertFalse(file.exists());
    }

    @Test
    public void savesLoadsAndMergesCacheFiles() throws Exception {
        AudioCacheService s = svc();
        s.switchCache("save", false);
        Host.settle();
        // Switching to a cache file that doesn't exist yet broadcasts ERROR.
        assertEquals("ERROR", log()); // no such file yet
        s.setItemValueState("k", 7, CacheItem.Status.DOWNLOADED);
        s.onStartCommand(new Intent(A + "action.SAVE_CACHE"), 0, 1);
        Host.settle();
        assertTrue(app.getFileStreamPath("save").exists());
        assertEquals("STATUS_CHANGE=DOWNLOADED SAVED", log());

        // Drops the in-memory cache, so switchCache has to read the file, and the item is not
        // ready until settle runs the load.
        AudioCacheService.registerCache("save", null); // as in a new process
        s.switchCache("save", false);
        assertFalse(s.isItemReady("k"));
        Host.settle();
        assertEquals("LOADED", log());
        assertEquals(7, s.getItem("k").value);
        assertEquals(CacheItem.Status.DOWNLOADED, s.getItem("k").status);

        AudioCacheMap old = new AudioCacheMap(9, null);
        old.setValue("o", 3);
        AudioCacheSaver.writeText(app, "save.old", old.toJSON());
        // Merges save.old into the current cache "save", deletes the file and records it under
        // notfound_save.old in preferences.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", "save.old")
                .putExtra(X + "MERGE_AND_DELETE", true));
        Host.settle();
        assertEquals("save.old", seen.get(0).getStringExtra(X + "FILENAME"));
        assertEquals("LOADED", log());
        assertEquals(3, s.getItem("o").value);
        assertEquals(7, s.getItem("k").value);
        assertTrue(AudioCacheService.getCache("save").isReady("o"));
        assertNull(AudioCacheService.getCache("save.old"));
        assertFalse(app.getFileStreamPath("save.old").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_save.old", false));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereAndAutoplays() throws Exception {
        AudioCacheService s = svc();
        s.switchCache("first", false);
        Host.settle();
        log();
        Intent play = new Intent("play");
        String u = Host.url(srv, "/other.mp3");
        // Switching to "second" before settling shows that the result goes to the cache that
        // queued it ("first"), and that the autoplay intent still starts.
        s.onStartCommand(cmd("DOWNLOAD", u).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT",
                PendingIntent.getActivity(app, 0, play, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        s.switchCache("second", false);
        Host.settle();
        // QUEUED in "first", no file for "second", the updater's DOWNLOADED, then "second" saved
        assertEquals("STATUS_CHANGE=QUEUED ERROR STATUS_CHANGE=DOWNLOADED DOWNLOADED SAVED", log());
        assertTrue(AudioCacheLoader.read(app, "first").isCached(u));
        assertFalse(s.isItemReady(u));
        assertTrue(play.filterEquals(shadowOf(app).getNextStartedActivity()));
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test
    public void itemsPastCapacityAreDroppedAndTheirFilesDeleted() throws Exception {
        AudioCacheService s = svc();
        // With a map made with 1, the second download evicts the first; the first broadcast is its
        // DELETED, carrying the evicted URI.
        AudioCacheService.registerCache("small", new AudioCacheMap(1, null));
        s.switchCache("small", false);
        String u = download(s, "/lru1.mp3");
        File file = new File(s.getItemPath(u));
        assertTrue(file.exists());
        log();
        download(s, "/lru2.mp3");
        assertFalse(file.exists());
        assertFalse(s.isItemReady(u));
        assertEquals(u, seen.get(0).getStringExtra(X + "FROM_URI"));
        assertTrue(log().startsWith("DELETED"));
    }

    @Test
    public void failuresAreBroadcastAsErrors() throws Exception {
        AudioCacheService s = svc();
        HttpServer html = Host.serve(200, "text/html", BODY);
        String u = Host.url(html, "/page.mp3");
        assertTrue(s.download(u));
        Host.settle();
        html.stop(0);
        // Index 4 is the ERROR broadcast, after QUEUED, the DOWNLOADING status, DOWNLOADING and
        // the ERROR status; its FILE extra names the rejected type.
        assertTrue(seen.get(4).getStringExtra(X + "FILE").contains("text/html"));
        assertEquals("STATUS_CHANGE=QUEUED STATUS_CHANGE=DOWNLOADING DOWNLOADING STATUS_CHANGE=ERROR ERROR", log());
        assertFalse(s.isItemCached(u));
        assertTrue(shadowOf(s).isForegroundStopped());

        // Content that isn't JSON fails the load, and saving under the name "no/such" fails the
        // save; each gives one ERROR.
        AudioCacheSaver.writeText(app, "bad", "not json");
        s.switchCache("bad", false);
        Host.settle();
        assertEquals("ERROR", log());
        s.onStartCommand(new Intent(A + "action.SAVE_CACHE").putExtra(X + "FILENAME", "no/such"), 0, 2);
        Host.settle();
        assertEquals("ERROR", log());
    }
}
