/*
 * Runs save requests one at a time as a foreground service. The map registered with
 * AudioCacheService under the requested file name is serialized to JSON and written over that
 * private file. Its static helpers are shared with the loader and the updater, which use its
 * foreground notification, its local broadcast and its text writer.
 */
package com.jallanix;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name, then
 * broadcasts SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * The foreground notification's id, the same for every service that calls startForeground
     * here.
     */
    static final int NOTIFICATION_ID = 2;
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Services started with startForegroundService show a notification on the cache's channel.
     */
    static void startForeground(Service service) {
        // The notification is posted on channel "audio_cache" with the app name as its title and
        // the system download icon.
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    static void broadcast(Context context, String action, Intent request) {
        Intent intent = new Intent(action);
        // Every extra of the request is copied, so receivers can match the reply to its request;
        // the broadcast stays within the app's process.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    static void writeText(Context context, String fileName, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        // The text is encoded before the file is opened, and MODE_PRIVATE replaces any earlier
        // contents.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.jallanix.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // Checked before writing, so a save requested while the service is being destroyed leaves
        // the file as it was.
        if (cancelled) {
            broadcast(this, "com.jallanix.AudioCacheSaver.broadcast.CANCELLED", intent);
            return;
        }
        try {
            if (null == cache) {
                // A file name with no registered map is reported as ERROR rather than written.
                throw new IOException("No cache registered for " + fileName);
            }
            writeText(this, fileName, cache.toJSON());
            broadcast(this, "com.jallanix.AudioCacheSaver.broadcast.SAVED", intent);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            broadcast(this, "com.jallanix.AudioCacheSaver.broadcast.ERROR", intent);
        }
    }
}
