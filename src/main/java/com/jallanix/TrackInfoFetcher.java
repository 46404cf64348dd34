/*
 * Checks that a track location can be read, on a new thread for each fetch() call, and reports to
 * the listener from that thread. A location that isn't an http or https URL is checked as a local
 * file. A network URL gets a HEAD request whose status must be 2xx and whose Content-Type, if
 * sent, must begin with audio/.
 */
package com.jallanix;

import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Probes a track's location off the UI thread: a local file must exist, a URL must answer with a
 * success status and an audio type.
 */
final class TrackInfoFetcher {
    /**
     * Codes passed to onError. ERROR_UNREACHABLE covers both a missing local file and any
     * IOException, such as a timeout.
     */
    static final int ERROR_UNREACHABLE = -1;
    static final int ERROR_STATUS = -2;
    static final int ERROR_NOT_AUDIO = -3;
    private static final int TIMEOUT_MILLIS = 10000;

    interface TrackInfoListener {
        void onTrackInfo(TrackInfo trackinfo);

        void onError(String message, int code);
    }

    void fetch(final String location, final TrackInfoListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                probe(location, listener);
            }
        }).start();
    }

    private static void probe(String location, TrackInfoListener listener) {
        if (!URLUtil.isNetworkUrl(location)) {
            if (new File(location).exists()) {
                listener.onTrackInfo(new TrackInfo(location));
            } else {
                listener.onError("Not found: " + location, ERROR_UNREACHABLE);
            }
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(location).openConnection();
            // HEAD fetches only the headers, which is all the status and type checks need.
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            int status = connection.getResponseCode();
            String type = connection.getContentType();
            if (status < 200 || status >= 300) {
                listener.onError("HTTP " + status + " " + connection.getResponseMessage(), ERROR_STATUS);
            } else if (null != type && !type.startsWith("audio/")) {
                listener.onError("Not an audio type: " + type, ERROR_NOT_AUDIO);
            } else {
                listener.onTrackInfo(new TrackInfo(location));
            }
        } catch (IOException e) {
            listener.onError(e.getMessage(), ERROR_UNREACHABLE);
        } finally {
            if (null != connection) {
                connection.disconnect();
            }
        }
    }
}
