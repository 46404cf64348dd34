package com.jallanix;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY at PATH) in the map of the cache file AUDIO_CACHE_FILENAME and
 * saves that file, then broadcasts SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.jallanix.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.jallanix.extra.KEY");
        try {
            // A map in use under that name is updated in place, so its next save keeps the download.
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (null == cache) {
                try {
                    cache = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            cache.setPath(key, intent.getStringExtra("com.jallanix.extra.PATH"));
            cache.setSaved(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            if (cancelled) {
                AudioCacheSaver.broadcast(this, "com.jallanix.AudioCacheUpdater.broadcast.CANCELLED", intent);
                return;
            }
            AudioCacheSaver.writeText(this, fileName, cache.toJSON());
            AudioCacheSaver.broadcast(this, "com.jallanix.AudioCacheUpdater.broadcast.SAVED", intent);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            AudioCacheSaver.broadcast(this, "com.jallanix.AudioCacheUpdater.broadcast.ERROR", intent);
        }
    }
}
