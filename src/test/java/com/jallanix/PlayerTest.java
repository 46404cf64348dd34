/*
 * Robolectric tests that drive the player activity through its playlist, track-info dialogs and
 * store menu entries. Every test starts from Host.reset, which runs in setUp. start() builds and
 * resumes the activity and calls Host.settle before the playlist is read. rows() lays the list out
 * so its rows exist, then collects their titles. tap() builds on both: it saves a playlist file,
 * starts the player and clicks one row. infoDialog() then waits for the activity's
 * showingInfoDialog flag and reads the dialog that followed the click.
 */
package com.jallanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * tap() saves its playlist under this name so the started player loads it, and the first test
     * checks that a fresh start creates it.
     */
    private static final String FILE = "playlist.json";

    @org.junit.Before
    public void setUp() throws Exception {
        Host.reset();
    }

    /**
     * setup() takes the activity through create, start and resume; Host.settle is called before
     * returning so callers see the rows the playlist work produced.
     */
    private Audioplayer_1610799944_560ddebefd start() throws Exception {
        ActivityController<Audioplayer_1610799944_560ddebefd> controller =
                Robolectric.buildActivity(Audioplayer_1610799944_560ddebefd.class).setup();
        Host.settle();
        return controller.get();
    }

    private static List<String> rows(Audioplayer_1610799944_560ddebefd player) {
        ViewGroup list = player.findViewById(R.id.playlist);
        // The list has no child views until it is measured and laid out, and only rows that fit in
        // the 480 by 800 area appear.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylistAndTheNextStartLoadsIt() throws Exception {
        // Records the four playlist broadcasts so their order can be checked as action names
        // through Host.actions.
        List<Intent> seen = Host.record(Audioplayer_1610799944_560ddebefd_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                Audioplayer_1610799944_560ddebefd_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                Audioplayer_1610799944_560ddebefd_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
                Audioplayer_1610799944_560ddebefd_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        List<String> titles = java.util.Arrays.asList(
                Host.app().getResources().getStringArray(R.array.playlist_titles));

        // With no saved file, the first start reports not loaded, then builds the playlist from
        // the titles array, then saves it, and the rows match that array.
        assertEquals(titles, rows(start()));
        assertEquals(java.util.Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                Host.actions(seen));
        assertTrue(Host.app().getFileStreamPath(FILE).exists());

        // Clearing the recorded list and the static current playlist makes the second activity
        // read the file saved by the first instead of reusing the playlist in memory.
        seen.clear();
        Audioplayer_1610799944_560ddebefd_PlaylistManager.setCurrentPlaylist(null);
        ActivityController<Audioplayer_1610799944_560ddebefd> next =
                Robolectric.buildActivity(Audioplayer_1610799944_560ddebefd.class).setup();
        Host.settle();
        assertEquals(titles, rows(next.get()));
        // The second start only loads: there is no expansion and no save.
        assertEquals(java.util.Arrays.asList("PLAYLIST_LOADED"), Host.actions(seen));
        DetachingRecyclerView list = next.get().findViewById(R.id.playlist);
        // Destroying the activity detaches the adapter from the list.
        next.destroy();
        assertNull(list.getAdapter());
    }

    /** Saves a playlist of the given tracks, starts the player and taps the track at index. */
    private Audioplayer_1610799944_560ddebefd tap(int index, String... locations) throws Exception {
        Playlist playlist = new Playlist("test", "Test");
        for (String location : locations) {
            // Titles follow list position, so the track at index 2 is "Track 2"; the tests compare
            // dialog titles against these.
            playlist.items.add(new AudioItem("Track " + playlist.items.size(), location, "", "audio/mpeg"));
        }
        new Playlist.PlaylistLoader(playlist).save(Host.app(), FILE);
        Audioplayer_1610799944_560ddebefd player = start();
        // Laying out first is needed because getChildAt returns nothing before layout.
        rows(player);
        ViewGroup list = player.findViewById(R.id.playlist);
        list.getChildAt(index).performClick();
        // A click shows a progress dialog at once, before the track info arrives.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        return player;
    }

    private static String infoDialog(Audioplayer_1610799944_560ddebefd player) throws Exception {
        Host.await(() -> player.showingInfoDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Returns title and message joined by "|", for example "Track 0|Artist: Ann...".
        return shadowOf((AlertDialog) dialog).getTitle() + "|" + shadowOf((AlertDialog) dialog).getMessage();
    }

    @Test
    public void tappingATrackShowsItsInfoOrGivesUpAfterTheTimeout() throws Exception {
        File tagged = new File(Host.app().getFilesDir(), "tagged.mp3");
        File untagged = new File(Host.app().getFilesDir(), "untagged.mp3");
        assertTrue(tagged.createNewFile() && untagged.createNewFile());
        // The tagged file gets an artist and a genre but no album; the untagged path makes the
        // retriever throw.
        ShadowMediaMetadataRetriever.addMetadata(tagged.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(tagged.getPath(), MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(untagged.getPath()),
                new IllegalArgumentException("no tags"));
        int closedPort;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String unreachable = "http://127.0.0.1:" + closedPort + "/gone.mp3";

        // A server that answers 200 with an empty text/html body stands for a link that is not
        // audio.
        com.sun.net.httpserver.HttpServer page = Host.serve(200, "text/html", new byte[0]);
        // Track order is tagged, untagged, unreachable, page, so row indexes 0 to 3 pick them.
        Audioplayer_1610799944_560ddebefd player = tap(0, tagged.getPath(), untagged.getPath(), unreachable,
                Host.url(page, "/page.mp3"));
        // Missing tags show as empty values, and the location follows a blank line.
        assertEquals("Track 0|Artist: Ann\nAlbum: \nGenre: Jazz\n\nLocation: " + tagged.getPath(), infoDialog(player));
        assertTrue(player.showingInfoDialog);
        // Dismissing the dialog and idling the main looper resets showingInfoDialog.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.showingInfoDialog);

        rows(player);
        ((ViewGroup) player.findViewById(R.id.playlist)).getChildAt(1).performClick();
        // A file whose tags cannot be read still opens the dialog, with every field blank, instead
        // of failing.
        assertEquals("Track 1|Artist: \nAlbum: \nGenre: \n\nLocation: " + untagged.getPath(), infoDialog(player));

        ((ViewGroup) player.findViewById(R.id.playlist)).getChildAt(2).performClick();
        // The unreachable link sets trackInfoError, yet the progress dialog with id 3 stays up and
        // no toast is shown yet.
        Host.await(() -> player.trackInfoError != null);
        assertEquals(player.getString(R.string.getting_track_info),
                shadowOf((ProgressDialog) shadowOf(player).getDialogById(3)).getMessage());
        assertNull(ShadowToast.getLatestToast());
        // Advancing the main looper by 15 seconds passes the give-up delay: the toast appears and
        // dialog 3 is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(player).getDialogById(3));

        // A page that is not audio is refused too, with its type kept as the error.
        player.trackInfoError = null;
        ((ViewGroup) player.findViewById(R.id.playlist)).getChildAt(3).performClick();
        Host.await(() -> player.trackInfoError != null);
        // The server is stopped only after the error is recorded, because the player needs its
        // response to fail.
        page.stop(0);
        assertTrue(player.trackInfoError.contains("text/html"));
    }

    /**
     * Builds a new activity for every call and returns the data of the activity it started, or
     * null when none was started.
     */
    private static Uri openStore(int menuItem) throws Exception {
        Audioplayer_1610799944_560ddebefd player = Robolectric.buildActivity(
                Audioplayer_1610799944_560ddebefd.class).setup().get();
        shadowOf(player).clickMenuItem(menuItem);
        Intent viewed = shadowOf(Host.app()).getNextStartedActivity();
        return viewed == null ? null : viewed.getData();
    }

    @Test
    public void menuEntriesOpenTheStoreOfTheDevice() throws Exception {
        int rate = R.id.Googleplay_1610801010_dff3fb3867;
        int more = R.id.Googleplay_1610801083_0b1568af35;
        // With the default manufacturer, the first menu entry opens the market details link for
        // this package.
        assertEquals(Uri.parse("market://details?id=com.jallanix"), openStore(rate));

        // No app takes market:// links: the http link is viewed, and where none takes that, a toast.
        shadowOf(Host.app()).checkActivities(true);
        Uri http = Uri.parse("http://play.google.com/store/apps/developer?id=Jallanix");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, http), browser);
        // The second entry falls back to the http link, while the first has no fallback, so it
        // starts nothing and shows a toast.
        assertEquals(http, openStore(more));
        assertNull(openStore(rate));
        assertEquals(Host.app().getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
        shadowOf(Host.app()).checkActivities(false);

        // With activity checking off again, the manufacturer alone selects the link: the first
        // entry uses that manufacturer's scheme and the second opens nothing.
        ShadowBuild.setManufacturer("Amazon");
        assertEquals(Uri.parse("amzn://apps/com.jallanix"), openStore(rate));
        // The toast is reset so that the next assertion sees a toast from this click rather than
        // an earlier one.
        ShadowToast.reset();
        assertNull(openStore(more));
        assertEquals(Host.app().getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

        ShadowBuild.setManufacturer("samsung");
        assertEquals(Uri.parse("samsungapps://ProductDetail/com.jallanix"), openStore(rate));
    }
}
