/*
 * Shows the current playlist in a RecyclerView and, on a tap, the track's tags in a dialog. At
 * creation it registers a local receiver and asks the playlist manager's service to load the
 * playlist file. A NOT_LOADED reply builds a new playlist from app resources and asks for it to be
 * expanded, and any other reply redisplays the current playlist. A tap shows progress dialog 3,
 * arms a timeout and starts TrackInfoFetcher, whose listener reads tags on a background thread.
 * The result returns to the UI thread, fills the info fields and shows dialog 2; otherwise the
 * timeout shows a toast.
 */
package com.jallanix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The playlist screen: shows the tracks of the current playlist and, on a tap, a track's info.
 */
public class Audioplayer_1610799944_560ddebefd extends Activity {
    /**
     * After 15000 ms, that is 15 seconds, the timeout closes the progress dialog unless a result
     * has cancelled it first.
     */
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 15000;

    /**
     * Set by the fetch listener for two error codes and cleared whenever the info dialog is
     * opened.
     */
    String trackInfoError;
    /**
     * These fields fill the info dialog's title and message; onCreateDialog reads them only when
     * it builds dialog 2, so they must be set before showDialog(2).
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    /**
     * True from the moment dialog 2 is requested until it is dismissed.
     */
    boolean showingInfoDialog;

    /**
     * Created with the activity, so the timeout runs on the UI thread's looper.
     */
    private final Handler handler = new Handler();
    /**
     * A single instance, so removeCallbacks can cancel exactly the posted timeout.
     */
    private final Runnable trackInfoTimeout = new TrackInfoTimeout(this);
    private final PlaylistAdapter adapter = new PlaylistAdapter();
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED and EXPANDED both fall to the else branch.
            if (Audioplayer_1610799944_560ddebefd_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // First start: make the playlist from the app's arrays and save it for next time.
                Audioplayer_1610799944_560ddebefd_PlaylistManager.setCurrentPlaylist(new Playlist(
                        getString(R.string.playlist_id), getString(R.string.playlist_title)));
                startService(Audioplayer_1610799944_560ddebefd_PlaylistManager.createExpandIntent(
                        context, getString(R.string.playlist_file), R.array.playlist_files,
                        R.array.playlist_titles, R.array.playlist_descriptions,
                        R.array.playlist_track_types, true));
            } else {
                // A null playlist empties the list.
                adapter.show(Audioplayer_1610799944_560ddebefd_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playlist);
        RecyclerView playlistView = (RecyclerView) findViewById(R.id.playlist);
        playlistView.setLayoutManager(new LinearLayoutManager(this));
        playlistView.setAdapter(adapter);

        // Registered before the load service is started, so its reply cannot arrive before the
        // receiver exists.
        IntentFilter filter = new IntentFilter(
                Audioplayer_1610799944_560ddebefd_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1610799944_560ddebefd_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(Audioplayer_1610799944_560ddebefd_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1610799944_560ddebefd_PlaylistManager.createLoadIntent(this,
                getString(R.string.playlist_file)));
    }

    @Override
    protected void onDestroy() {
        // Removing the pending timeout keeps it from showing a toast after the activity is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        handler.removeCallbacks(trackInfoTimeout);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true shows the menu.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.Googleplay_1610801010_dff3fb3867) {
            new Googleplay_1610801010_dff3fb3867().runIntent(this);
            return true;
        }
        if (item.getItemId() == R.id.Googleplay_1610801083_0b1568af35) {
            new Googleplay_1610801083_0b1568af35().runIntent(this);
            return true;
        }
        // Other items go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialog ids: 3 is the indeterminate progress shown while fetching, and 2 is the
        // info dialog.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        if (id == 2) {
            // The track_info string is formatted with artist, album, genre, comment and location,
            // in that order.
            Dialog dialog = new AlertDialog.Builder(this).setTitle(infoTitle)
                    .setMessage(getString(R.string.track_info, infoArtist, infoAlbum, infoGenre,
                            infoComment, infoLocation))
                    .setPositiveButton(android.R.string.ok, null).create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    showingInfoDialog = false;
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Shows progress while the track is probed; the timeout gives up if nothing comes back.
     */
    void showTrackInfo(AudioItem item) {
        // Dialog 3, the timeout and the fetch start together; whichever of the result, the
        // fallback or the timeout runs first closes dialog 3.
        showDialog(3);
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
        // The listener keeps this activity and the tapped item, so the result can be shown for
        // that item.
        new TrackInfoFetcher().fetch(item.location, new PlayerTrackInfoListener(this, item));
    }

    /**
     * Reads the track's tags off the UI thread and shows them on it.
     */
    static void readTrackMetadata(final Audioplayer_1610799944_560ddebefd player, final AudioItem item,
                                  final TrackInfo info) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final TrackMetadata metadata;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    // Network URLs go through the overload that takes request headers, here an
                    // empty map; any other location is treated as a file path.
                    if (URLUtil.isNetworkUrl(info.location)) {
                        retriever.setDataSource(info.location, new HashMap<String, String>());
                    } else {
                        retriever.setDataSource(info.location);
                    }
                    String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    String album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    String genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
                    // With no artist, album or genre, every tag is "", the concatenation is empty
                    // and metadata is null, which the dialog callback shows as blank fields.
                    metadata = (artist + album + genre).isEmpty() ? null
                            : new TrackMetadata(artist, album, genre);
                } catch (RuntimeException e) {
                    // A retriever failure, such as a bad data source, opens the fallback dialog on
                    // the UI thread; return skips the normal post, and finally still releases the
                    // retriever.
                    player.runOnUiThread(new TrackInfoFallback(player, item));
                    return;
                } finally {
                    try {
                        // Release errors are only logged, so they cannot replace the result or the
                        // fallback.
                        retriever.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                player.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new TrackInfoDialogCallback(player, item).onMetadata(metadata);
                    }
                });
            }
        }).start();
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // Missing tags become empty strings so they can be concatenated and shown.
        return null != value ? value : "";
    }

    static void clearTrackInfoError(Audioplayer_1610799944_560ddebefd player) {
        player.trackInfoError = null;
    }

    static void cancelTrackInfoTimeout(Audioplayer_1610799944_560ddebefd player) {
        player.handler.removeCallbacks(player.trackInfoTimeout);
    }

    static void removeInfoDialog(Audioplayer_1610799944_560ddebefd player) {
        player.removeDialog(2);
    }

    /**
     * Receives the fetcher's result for one tapped item and hands it to readTrackMetadata.
     */
    static final class PlayerTrackInfoListener implements TrackInfoFetcher.TrackInfoListener {

        final Audioplayer_1610799944_560ddebefd player;
        final AudioItem item;

        PlayerTrackInfoListener(Audioplayer_1610799944_560ddebefd player, AudioItem item)
        {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            // Hands the fetched info to the player together with the item captured when this listener
            // was made.
            readTrackMetadata(player, item, trackinfo);
        }

        /**
         * Any error code other than ERROR_UNREACHABLE or ERROR_NOT_AUDIO is dropped, leaving
         * trackInfoError unchanged.
         */
        @Override
        public final void onError(String message, int code)
        {
            // Keep the message for these error codes
            if(code == TrackInfoFetcher.ERROR_NOT_AUDIO || code == TrackInfoFetcher.ERROR_UNREACHABLE) {
                player.trackInfoError = message;
            }
        }
    }

    /**
     * Runs on the UI thread with the tags read for one item and opens the info dialog.
     */
    static final class TrackInfoDialogCallback implements TrackInfoCallback {

        final Audioplayer_1610799944_560ddebefd player;
        final AudioItem item;

        TrackInfoDialogCallback(Audioplayer_1610799944_560ddebefd player, AudioItem item)
        {
            this.player = player;
            this.item = item;
        }

        // This code is executed when track information is returned.
        @Override
        public final void onMetadata(TrackMetadata trackmetadata)
        {
            // Dialog 3 is dismissed before dialog 2 is shown with the fetched fields.
            player.removeDialog(3);
            // Cancelling the timeout keeps its failure toast from following the dialog.
            cancelTrackInfoTimeout(player);
            // The title comes from the playlist item, not from the track's tags.
            player.infoTitle = item.title;
            // Null metadata still opens the dialog; artist, album and genre become empty strings
            // rather than null.
            if(trackmetadata != null)
            {
                player.infoArtist = trackmetadata.artist;
                player.infoAlbum = trackmetadata.album;
                player.infoGenre = trackmetadata.genre;
            } else
            {
                player.infoArtist = "";
                player.infoAlbum = "";
                player.infoGenre = "";
            }
            // No comment tag is read, so the comment line is always blank.
            player.infoComment = "";
            player.infoLocation = item.location;

            clearTrackInfoError(player);
            player.showingInfoDialog = true;
            // Discarding the cached dialog 2 makes onCreateDialog build it again with the fields
            // just set; without this, an earlier track's info would show.
            removeInfoDialog(player);
            player.showDialog(2);
        }
    }

    /**
     * Posted when reading the tags throws; it shows the info dialog with only what the playlist
     * item provides.
     */
    static final class TrackInfoFallback implements Runnable {

        final Audioplayer_1610799944_560ddebefd player;
        final AudioItem item;

        TrackInfoFallback(Audioplayer_1610799944_560ddebefd player, AudioItem item)
        {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // Fallback that opens the info dialog with only title and location; every other field is
            // blanked. Unlike the metadata callback, removeInfoDialog runs before the fields are set.
            player.removeDialog(3);
            // Stops the pending timeout so no failure toast follows the dialog.
            cancelTrackInfoTimeout(player);
            removeInfoDialog(player);
            player.infoTitle = item.title;
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoGenre = "";
            player.infoComment = "";
            player.infoLocation = item.location;

            clearTrackInfoError(player);
            player.showingInfoDialog = true;
            player.showDialog(2);
        }
    }

    /**
     * Posted with a delay by showTrackInfo, and removed if a result or the fallback arrives first.
     */
    static final class TrackInfoTimeout implements Runnable {

        final Audioplayer_1610799944_560ddebefd player;

        TrackInfoTimeout(Audioplayer_1610799944_560ddebefd player)
        {
            this.player = player;
        }

        @Override
        public final void run()
        {
            // Dismisses dialog 3 and shows a long toast instead of the info dialog.
            player.removeDialog(3);
            // No information was retrieved from the track for display in an info dialog.
            Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * An inner class, so a tapped row can call the activity's showTrackInfo.
     */
    private class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        void show(Playlist playlist) {
            // The list holds the playlist's items as they were at this call and is refreshed only
            // by another call.
            items.clear();
            if (null != playlist) {
                items.addAll(playlist.items);
            }
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView title = new TextView(parent.getContext());
            // Rows are plain TextViews padded by 32 pixels on every side.
            title.setPadding(32, 32, 32, 32);
            // An empty anonymous subclass, since RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(title) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = items.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // Each bind sets a new listener, so a recycled row always opens the item now at its
            // position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTrackInfo(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
