package com.jallanix;

/**
 * Receives a track's tags on the UI thread; null when the track has none.
 */
interface TrackInfoCallback {
    void onMetadata(TrackMetadata metadata);
}
