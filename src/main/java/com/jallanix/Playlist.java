/*
 * Holds a playlist's details and tracks, and fills them in through two helpers. PlaylistLoader
 * parses a JSON file from app storage into a Playlist, or writes one back with a save timestamp.
 * PlaylistExpander fills a new Playlist from parallel arrays and copies its detail fields on
 * build(). Both helpers report progress through a volatile state field, and they check it for
 * CANCELLED between steps. A finished loader becomes a standalone Playlist through the loader
 * constructor.
 */
package com.jallanix;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its details and its tracks. An unexpanded playlist has details but no tracks yet.
 */
public class Playlist {
    final String id;
    final String title;
    String description;
    String genre;
    String artwork;
    String extras;
    final List<AudioItem> items = new ArrayList<AudioItem>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Needs a loader that finished load() with DONE or was built with a playlist; otherwise
     * loader.playlist is null. The tracks go into this object's own list, though the AudioItem
     * objects are shared.
     */
    Playlist(PlaylistLoader loader, Context context) {
        this(loader.playlist.id, loader.playlist.title);
        description = loader.playlist.description;
        genre = loader.playlist.genre;
        artwork = loader.playlist.artwork;
        extras = loader.playlist.extras;
        items.addAll(loader.playlist.items);
    }

    /**
     * Reads a playlist from, or writes one to, a private file of the app as JSON.
     */
    static class PlaylistLoader {
        enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a state set on one thread is seen by isCancelled on the loading thread.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in milliseconds. */
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file; content that is not a playlist
         * leaves the state FAILED.
         */
        void load(Context context, String file) throws IOException {
            state = LoaderState.RUNNING;
            // An IOException from opening or reading propagates with the state left RUNNING and
            // nothing parsed.
            String text = AudioCacheLoader.readText(context.openFileInput(file));
            // Checked after the read, so a cancel set during it skips parsing and keeps any
            // earlier playlist.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                // Each getString, getJSONArray and getLong field is required; without one, a
                // JSONException leads to FAILED. The optional fields read back as null, matching
                // save(), whose putOpt leaves out null fields.
                Playlist read = new Playlist(json.getString("id"), json.getString("title"));
                read.description = json.optString("description", null);
                read.genre = json.optString("genre", null);
                read.artwork = json.optString("artwork", null);
                read.extras = json.optString("extras", null);
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    read.items.add(new AudioItem(item.getString("title"), item.getString("location"),
                            item.optString("description", null), item.optString("type", null)));
                }
                timestamp = json.getLong("timestamp");
                // Assigned only after every field has parsed, so a failure part-way keeps the
                // previous playlist.
                playlist = read;
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
            }
        }

        void save(Context context, String file) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.putOpt("description", playlist.description);
                json.putOpt("genre", playlist.genre);
                json.putOpt("artwork", playlist.artwork);
                json.putOpt("extras", playlist.extras);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("title", item.title).put("location", item.location)
                            .putOpt("description", item.description).putOpt("type", item.type));
                }
                json.put("items", items);
                // Set before the write, so the timestamp changes even if writeText then throws,
                // leaving the state RUNNING.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                AudioCacheSaver.writeText(context, file, json.toString());
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // Recorded as FAILED and rethrown wrapped, so callers see only IOException.
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist with tracks from parallel arrays of files, titles, descriptions and types.
     */
    static class PlaylistExpander {
        enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        volatile ExpanderState state = ExpanderState.PENDING;
        String description;
        String genre;
        String artwork;
        String extras;
        private final Playlist playlist;

        PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * The arrays are read at the same index up to files.length, so the others must be at least
         * that long. With three files and a cancel after the second add, two tracks stay and the
         * state remains CANCELLED. Calling it again appends to the same list.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                String[] trackTypes) {
            state = ExpanderState.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.items.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) {
                state = ExpanderState.DONE;
            }
            return this;
        }

        /**
         * Returns the same Playlist on every call, so a later expand or build changes a playlist
         * already handed out.
         */
        Playlist build() {
            playlist.description = description;
            playlist.genre = genre;
            playlist.artwork = artwork;
            playlist.extras = extras;
            return playlist;
        }
    }
}
