package com.jallanix;

/**
 * Hooks the playlist manager calls when a playlist is ready; the playlist handed in is kept for
 * playback.
 */
final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
