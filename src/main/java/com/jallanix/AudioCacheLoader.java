/*
 * Runs load requests one at a time on a worker thread. The named private file is read as UTF-8
 * text and parsed as a JSON array into a fresh map of default capacity. That map is registered
 * with AudioCacheService unless the service was destroyed meanwhile. Every outcome is reported by
 * a local broadcast built by AudioCacheSaver.broadcast.
 */
package com.jallanix;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private cache file FILENAME into a new map, registers it under that name and
 * broadcasts LOADED; FILE_NOT_FOUND, CANCELLED or ERROR otherwise. The request's extras, such as
 * MERGE_AND_DELETE, go out with the broadcast.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set by onDestroy on the main thread and read by the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            // Stops when read returns -1 at end of stream; the finally block closes the stream
            // even if reading throws.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return bytes.toString("UTF-8");
    }

    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        // The map gets no deletion listener, so if the file lists more items than the default
        // capacity, the oldest are evicted while reading and their files are deleted without any
        // report.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        cache.readJSON(readText(context.openFileInput(fileName)));
        return cache;
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.jallanix.extra.FILENAME");
        try {
            AudioCacheMap cache = read(this, fileName);
            if (cancelled) {
                AudioCacheSaver.broadcast(this, "com.jallanix.AudioCacheLoader.broadcast.CANCELLED", intent);
                return;
            }
            AudioCacheService.registerCache(fileName, cache);
            AudioCacheSaver.broadcast(this, "com.jallanix.AudioCacheLoader.broadcast.LOADED", intent);
        } catch (FileNotFoundException e) {
            AudioCacheSaver.broadcast(this, "com.jallanix.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            AudioCacheSaver.broadcast(this, "com.jallanix.AudioCacheLoader.broadcast.ERROR", intent);
        }
    }
}
