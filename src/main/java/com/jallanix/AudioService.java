package com.jallanix;

/**
 * Stand-in for the app's playback service, which these sources do not hold: the playlist manager
 * calls its hooks when a playlist is ready, and they keep the playlist handed in. It plays nothing.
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
