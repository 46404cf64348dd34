/*
 * Tests for the playlist manager intent service covering loading, expanding, saving and
 * cancelling. run() hands one intent to a fresh service, which processes it at once. It then idles
 * the main looper, which lets the recorded broadcasts reach seen. setUp resets Host, starts
 * recording, and clears AudioService.playlist, so assertSame checks show the service set it.
 * Playlists are compared through dump strings that include every field.
 */
package com.jallanix;

import static com.jallanix.Audioplayer_1610799944_560ddebefd_PlaylistManager.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final Class<Audioplayer_1610799944_560ddebefd_PlaylistManager> M =
            Audioplayer_1610799944_560ddebefd_PlaylistManager.class;
    /**
     * P is the action prefix from the manager, and X is the extra key prefix written out, so
     * status(i) reads X + "STATUS".
     */
    static final String P = getActionPrefix(), X = "com.jallanix.PlaylistManager.extra.";
    final Application app = Host.app();
    List<Intent> seen;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // The ERROR broadcast is recorded too; its action is built from P.
        seen = Host.record(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
                BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, P + "broadcast.ERROR");
        AudioService.playlist = null;
    }

    void run(Intent intent) {
        Robolectric.buildIntentService(M, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Playlist sample() {
        Playlist p = new Playlist("p", "Pl");
        p.description = "d";
        p.genre = "g";
        p.items.add(new AudioItem("a", "http://h/a.mp3", "da", "audio/mpeg"));
        // The second item has a null description and type, so the dump comparison checks that
        // nulls survive a save and load as "null".
        p.items.add(new AudioItem("b", "http://h/b.mp3", null, null));
        return p;
    }

    /**
     * Artwork and extras are never set, so they appear as "null" in every dump.
     */
    static String dump(Playlist p) {
        StringBuilder s = new StringBuilder(p.id + "|" + p.title + "|" + p.description + "|"
                + p.genre + "|" + p.artwork + "|" + p.extras);
        for (AudioItem i : p.items) {
            s.append("|").append(i.title).append(",").append(i.location).append(",")
                    .append(i.description).append(",").append(i.type);
        }
        return s.toString();
    }

    String status(int i) {
        return seen.get(i).getStringExtra(X + "STATUS");
    }

    @Test
    public void loadGivesFreshPlaylistOrSaysWhyNot() throws Exception {
        Playlist saved = sample();
        new Playlist.PlaylistLoader(saved).save(app, "p.json");
        // This file has timestamp 1, so a load with a 60000 ms maximum age finds it stale.
        AudioCacheSaver.writeText(app, "old.json", "{\"id\":\"o\",\"title\":\"O\",\"items\":[],\"timestamp\":1}");
        run(createLoadIntent(app, "p.json"));
        assertEquals(PlaylistStatus.FRESH, readStatus(app));
        // Only the first load succeeds: a stale file gives NOT_LOADED/STALE, a missing file gives
        // NOT_LOADED/NOT_FOUND, and an empty name gives ERROR/ERROR_LOADING.
        run(createLoadIntent(app, "old.json").putExtra(X + "MAX_AGE_MILLISECS", 60000L));
        run(createLoadIntent(app, "none.json"));
        run(createLoadIntent(app, ""));
        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED", "ERROR"),
                Host.actions(seen));
        assertEquals("p", seen.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(asList("STALE", "NOT_FOUND", "ERROR_LOADING"), asList(status(1), status(2), status(3)));
        // The failed loads leave the playlist from p.json as current, and AudioService.playlist
        // holds that same object.
        assertEquals(dump(saved), dump(getCurrentPlaylist()));
        assertSame(getCurrentPlaylist(), AudioService.playlist);
        assertFalse(isLoadingOrExpanding(app));
    }

    @Test
    public void expandBuildsTracksFromArraysAndSavesThem() throws Exception {
        Intent expand = createExpandIntent(app, "e.json", R.array.playlist_files, R.array.playlist_titles,
                R.array.playlist_descriptions, R.array.playlist_track_types, true);
        run(expand);
        // Expanding with no current playlist fails with ERROR_EXPANDING.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, readStatus(app));
        Playlist unexpanded = new Playlist("x", "X");
        unexpanded.genre = "g";
        // Expanding keeps the current playlist's id, title and genre and adds one track per array
        // entry.
        setCurrentPlaylist(unexpanded);
        run(expand);
        Playlist e = getCurrentPlaylist();
        assertSame(e, AudioService.playlist);
        // The broadcast sequence is ERROR, then EXPANDED with id x, then SAVED, and e.json then
        // loads back.
        run(createLoadIntent(app, "e.json"));
        assertEquals(asList("ERROR", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), Host.actions(seen));
        assertEquals("ERROR_EXPANDING", status(0));
        assertEquals("x", seen.get(1).getStringExtra(X + "PLAYLIST_ID"));
        Resources r = app.getResources();
        String[] f = r.getStringArray(R.array.playlist_files), t = r.getStringArray(R.array.playlist_titles),
                d = r.getStringArray(R.array.playlist_descriptions), y = r.getStringArray(R.array.playlist_track_types);
        // Each track is appended as title,file,description,type, so two entries give
        // "x|X|null|g|null|null|t0,f0,d0,y0|t1,f1,d1,y1".
        String want = "x|X|null|g|null|null";
        for (int i = 0; i < f.length; i++) {
            want += "|" + t[i] + "," + f[i] + "," + d[i] + "," + y[i];
        }
        assertEquals(want, dump(e));
        assertEquals(want, dump(getCurrentPlaylist()));
    }

    @Test
    public void saveWritesCurrentPlaylist() throws Exception {
        setCurrentPlaylist(sample());
        run(new Intent(ACTION_SAVE, null, app, M).putExtra(EXTRA_FILENAME, "s.json"));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "s.json");
        assertEquals(dump(sample()), dump(new Playlist(loader, app)));
        // Saving without a filename extra fails with ERROR_SAVING, after the first save's reloaded
        // copy matched the sample.
        run(new Intent(ACTION_SAVE, null, app, M));
        assertEquals(asList("PLAYLIST_SAVED", "ERROR"), Host.actions(seen));
        assertEquals("s.json", seen.get(0).getStringExtra(EXTRA_FILENAME));
        assertEquals("ERROR_SAVING", status(1));
    }

    @Test
    public void cancelDiscardsLoad() throws Exception {
        new Playlist.PlaylistLoader(sample()).save(app, "c.json");
        Playlist before = new Playlist("b", "B");
        setCurrentPlaylist(before);
        IntentServiceController<Audioplayer_1610799944_560ddebefd_PlaylistManager> c =
                Robolectric.buildIntentService(M, createLoadIntent(app, "c.json")).create();
        // The cancel reaches the service before handleIntent processes the queued load, so the
        // load is dropped. Only ERROR/CANCELLED_LOADING is sent, and the current playlist stays as
        // it was.
        c.get().onStartCommand(new Intent(P + "action.CANCEL", null, app, M), 0, 1);
        c.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("ERROR"), Host.actions(seen));
        assertEquals("CANCELLED_LOADING", status(0));
        assertSame(before, getCurrentPlaylist());
    }

    @Test
    public void loadOfNonPlaylistFileFails() throws Exception {
        AudioCacheSaver.writeText(app, "bad.json", "not a playlist");
        // Text that is not a playlist gives NOT_LOADED rather than ERROR and leaves no current
        // playlist.
        run(createLoadIntent(app, "bad.json"));
        assertEquals(asList("PLAYLIST_NOT_LOADED"), Host.actions(seen));
        assertNull(getCurrentPlaylist());
    }
}
