package com.jallanix;

/**
 * What a probe found of a track: where it can be read.
 */
final class TrackInfo {
    final String location;

    TrackInfo(String location) {
        this.location = location;
    }
}
