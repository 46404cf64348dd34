/*
 * Keeps an in-memory map of cached audio items keyed by source URI, starts load, save, download
 * and delete work in other services or tasks, and reports the results to the app as local
 * broadcasts. Four inner receivers listen on LocalBroadcastManager for events from the loader,
 * saver, downloader and updater, and they update shared fields: the current map `cache` and its
 * file name, the in-flight load and save names, a queued load, the set of pending download keys
 * and a count of active downloads. A static registry maps cache file names to maps, which getCache
 * reads. lastChangeTime and lastSaveTime decide whether a save is needed when downloads wind down
 * or the service is destroyed. onCreate must run before any receiver or broadcast helper, because
 * it creates the broadcast manager and registers the receivers.
 */
package com.jallanix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheListener by forwarding each item call to the current map `cache`, and
 * answers with an empty, false or "" value once onDestroy has set `cache` to null.
 */
public class AudioCacheService extends Service implements AudioCacheListener {
    /**
     * Handles results of loads started by loadCache. A plain LOADED adopts the loaded map only for
     * the current file or when no file is current yet. A LOADED with the merge-and-delete flag
     * folds another file's map into the current one and removes that file. CANCELLED,
     * FILE_NOT_FOUND and ERROR act only when they name the load in progress.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jallanix.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.jallanix.extra.FILENAME");
                if (null != fileName && fileName.length() > 0) {
                    // The merge-and-delete flag marks a load of a different cache file whose
                    // entries are folded into the current file; if the named file is the current
                    // one, nothing happens and no LOADED is broadcast.
                    if (intent.getBooleanExtra("com.jallanix.extra.MERGE_AND_DELETE", false)) {
                        boolean tryAgain = false;
                        // set deleted data into the current cache
                        if (!fileName.equals(currentCacheFile)) {
                            // Only a map already in the static registry is merged; with no
                            // registered map for this name nothing changes and tryAgain stays
                            // false, so no broadcast follows.
                            AudioCacheMap oldCache = getCache(fileName);
                            if (null != oldCache) {
                                // The old map becomes the live map, so it takes over this
                                // service's listeners; without them its status changes and
                                // deletions would not reach this service's broadcasts.
                                oldCache.deleteListener = deleteListener;
                                oldCache.statusListener = statusCallback;

                                // merge is called on the old map with the current map as its
                                // argument, so the old map gains the in-memory entries; it is
                                // skipped when both are the same object or there is no current
                                // map.
                                if (oldCache != cache && null != cache) {
                                    oldCache.merge(cache);
                                }
                                cache = oldCache;

                                // The merged map is registered under the current file name, so
                                // getCache(currentCacheFile) returns it from now on; the old name
                                // is removed from the registry a few steps below.
                                registerCache(currentCacheFile, cache);

                                // remove the deleted cache file
                                File deleteFile = getFileStreamPath(fileName);
                                final String deletePath = deleteFile.getAbsolutePath();
                                if (deleteFile.exists()) {
                                    // The delete runs as a task whose callback is empty, so
                                    // neither success nor failure of removing the old file is
                                    // reported anywhere.
                                    FileDeleteTask deleteTask = new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public void onResult(boolean success) {
                                                }
                                            });
                                    deleteTask.execute(deletePath);
                                }

                                // Mark this cache as not found
                                markNotFound(AudioCacheService.this, fileName);

                                // With the old name dropped from the registry, getCache for it
                                // returns null, so a repeat of this broadcast for the same file
                                // finds no map and takes no action.
                                if (null != cacheMaps) {
                                    cacheMaps.remove(fileName);
                                }

                                tryAgain = true;
                            }
                        }

                        if (tryAgain) {
                            // Stamping lastChangeTime makes hasChangedSinceSave true, so the
                            // merged data is written on the next saveIfChanged; e.g. lastSaveTime
                            // 1000 and a new stamp of 2000 gives 2000 > 1000.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // Loads of files other than the current one are ignored, unless no file
                        // is current yet. switchCache with true merges the in-memory data into the
                        // loaded map, so changes made during the load are kept.
                        if (fileName.equals(currentCacheFile) || "".equals(currentCacheFile)) {
                            switchCache(fileName, true);
                            // A queued load for this same file is now satisfied, so it is cleared
                            // to keep the saver receiver from starting it again after the next
                            // save.
                            if (fileName.equals(queuedLoadFileName)) {
                                queuedLoadFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);

                            // Clearing loadingFileName lets loadCache accept this name again,
                            // since loadCache skips a name equal to the load in progress.
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.jallanix.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.jallanix.extra.FILENAME");
                // Cancel events for a null name or for any file other than the one being loaded
                // are ignored.
                if (null != fileName && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);

                    loadingFileName = "";
                }
            }
            else if ("com.jallanix.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.jallanix.extra.FILENAME");
                // For a merge-and-delete load a missing file is only recorded in preferences; no
                // error is broadcast and loadingFileName is left unchanged.
                if (intent.getBooleanExtra("com.jallanix.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (null != fileName && fileName.equals(loadingFileName)) {
                    broadcastError();

                    loadingFileName = "";
                }
            }
            else if ("com.jallanix.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.jallanix.extra.FILENAME");
                // Errors of merge-and-delete loads are dropped without a broadcast; only an error
                // for the tracked load reaches the app.
                if (!intent.getBooleanExtra("com.jallanix.extra.MERGE_AND_DELETE", false)) {
                    if (null != fileName && fileName.equals(loadingFileName)) {
                        broadcastError();

                        loadingFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Handles results of saves started by startSaving. SAVED, CANCELLED and ERROR act only when
     * they name the save in progress; then they clear savingFileName and start the queued load, if
     * any. Only SAVED updates lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jallanix.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.jallanix.extra.FILENAME");
                if (null != fileName && fileName.equals(savingFileName)) {
                    // hasChangedSinceSave compares lastChangeTime against this stamp, so only
                    // changes stamped after this moment cause another save.
                    lastSaveTime = System.currentTimeMillis();

                    broadcastSaved(fileName);

                    // Clearing savingFileName lets startSaving accept this file name again, since
                    // it refuses a name equal to the save in progress.
                    savingFileName = "";

                    // start loading any queued load file name
                    if (null != queuedLoadFileName && queuedLoadFileName.length() > 0) {
                        loadCache(queuedLoadFileName);
                        // The queue is cleared here even when loadCache skipped the name because
                        // that file was already loading.
                        queuedLoadFileName = "";
                    }
                }
            }
            else if ("com.jallanix.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.jallanix.extra.FILENAME");
                if (null != fileName && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);

                    savingFileName = "";

                    // start loading any queued load file name
                    if (null != queuedLoadFileName && queuedLoadFileName.length() > 0) {
                        loadCache(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            }
            else if ("com.jallanix.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.jallanix.extra.FILENAME");
                if (null != fileName && fileName.equals(savingFileName)) {
                    broadcastError();

                    savingFileName = "";

                    // start loading any queued load file name
                    if (null != queuedLoadFileName && queuedLoadFileName.length() > 0) {
                        loadCache(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Turns FileDownloader events into item status changes, app broadcasts and the progress
     * notification. An event is handled for the current map when its cache file name equals
     * currentCacheFile or when the current map reports the URI ready. DOWNLOADED, CANCELLED and
     * ERROR events for the current file or a pending key decrement activeDownloads, and at zero
     * they save if changed and leave the foreground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // forCurrentCache stays false when the event carries no cache file name or names
            // another file, for instance a download started before switchCache moved to a
            // different file.
            boolean forCurrentCache = false;
            String cacheFilename = intent.getStringExtra("com.jallanix.extra.AUDIO_CACHE_FILENAME");
            if (null != cacheFilename && cacheFilename.equals(currentCacheFile)) {
                forCurrentCache = true;
            }

            if ("com.jallanix.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.jallanix.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0 && (forCurrentCache || cache.isReady(
                        fromUri))) {
                    String toPath = intent.getStringExtra("com.jallanix.extra.TO_PATH");

                    // set the cache status
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Keep track of this as a pending download
                    addPendingDownload(fromUri);

                    broadcastDownloading(fromUri, toPath);
                }
            }
            else if ("com.jallanix.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.jallanix.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    if (forCurrentCache || cache.isReady(fromUri)) {
                        String toPath = intent.getStringExtra("com.jallanix.extra.TO_PATH");

                        cache.setSaved(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // A CanceledException from send is swallowed, so a stale autoplay request
                        // does not stop the status, broadcast and count handling that follows.
                        if (intent.getBooleanExtra("com.jallanix.extra.AUTOPLAY", false)) {
                            // Send the autoplay intent if any
                            PendingIntent pendingIntent = intent.getParcelableExtra(
                                    "com.jallanix.extra.AUTOPLAY_INTENT");
                            if (null != pendingIntent) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // debiter is worked out before the key is removed from pendingDownloads,
                        // because isPendingDownload returns false for it once it is removed.
                        boolean debiter = false;
                        if (forCurrentCache || isPendingDownload(fromUri)) {
                            debiter = true;
                        }

                        // The set is replaced by null once empty; isPendingDownload and
                        // addPendingDownload both handle a null set.
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // broadcast the event
                        broadcastDownloaded(fromUri, toPath);

                        // Example: with two downloads started, activeDownloads is 2; the first
                        // DOWNLOADED takes it to 1 and nothing else happens, the second takes it
                        // to 0, which runs saveIfChanged and stopForeground(true). The clamp keeps
                        // an extra terminal event from leaving the count below zero.
                        if (debiter) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // For a download that belongs to another cache file, the result is passed to
                    // AudioCacheUpdater as SET_DOWNLOADED with that file name, the URI as key and
                    // the target path. This runs whether or not the block above also applied the
                    // event to the current map.
                    if (!forCurrentCache) {
                        // Set that we downloaded the file
                        String path = intent.getStringExtra("com.jallanix.extra.TO_PATH");
                        if (null != cacheFilename && !cacheFilename.isEmpty() && null != fromUri && !fromUri.isEmpty() && null != path && !path.isEmpty()) {
                            Intent updaterIntent = new Intent(
                                    "com.jallanix.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);

                            if (null != intent) {
                                // All original extras are copied first, so the three explicit puts
                                // that follow replace any extras with the same names.
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.jallanix.extra.AUDIO_CACHE_FILENAME",
                                    cacheFilename);
                            updaterIntent.putExtra("com.jallanix.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.jallanix.extra.PATH", path);
                            // startForegroundService requires the started service to call
                            // startForeground soon after on Android 8 and later.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.jallanix.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.jallanix.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0 && (forCurrentCache || cache.isReady(
                        fromUri))) {
                    // Missing byte counts default to 0.
                    long progress = intent.getLongExtra("com.jallanix.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.jallanix.extra.TOTAL_BYTES", 0);

                    String name = "";
                    String path = intent.getStringExtra("com.jallanix.extra.TO_PATH");
                    if (null != path) {
                        name = getFileNameFromPath(path);
                    }

                    // The builder is shared, so setContentText replaces the previous file name;
                    // notifying with the id used by startForeground updates the foreground
                    // notification in place.
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    builder.setContentText(name);
                    // Both longs are cast to int for setProgress; e.g. total 5,000,000 and
                    // progress 1,250,000 draw a bar one quarter full.
                    builder.setProgress((int) total, (int) progress, false);

                    Notification notification = builder.build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.jallanix.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.jallanix.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0 && (forCurrentCache || cache.isReady(
                        fromUri))) {
                    // Set the cache status
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    // Unlike DOWNLOADED, no app broadcast about the cancel is sent from this
                    // branch; only the count and pending set are updated.
                    if (forCurrentCache || isPendingDownload(fromUri)) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Debit the download count
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.jallanix.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.jallanix.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0 && (forCurrentCache || cache.isReady(
                        fromUri))) {
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra("com.jallanix.extra.ERROR_MESSAGE");
                    // A downloader message goes out as the app ERROR broadcast with the text in
                    // the FILE extra, whereas broadcastErrorMessage puts its text in ERROR_MESSAGE
                    // and the key in FILE.
                    if (null != errorMessage && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.jallanix.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.jallanix.extra.FILE", errorMessage);

                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        // broadcast the event
                        broadcastError();
                    }

                    if (forCurrentCache || isPendingDownload(fromUri)) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Debit the download count
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheUpdater runs. SAVED broadcasts DOWNLOADED for any non-empty key
     * and, for a key still pending, also removes it and debits activeDownloads. CANCELLED and
     * ERROR only debit for a pending key and send nothing to the app.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jallanix.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.jallanix.extra.KEY");
                if (null != fromUri && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.jallanix.extra.PATH");

                    if (intent.getBooleanExtra("com.jallanix.extra.AUTOPLAY", false)) {
                        // Send the autoplay intent if any
                        PendingIntent pendingIntent = intent.getParcelableExtra(
                                "com.jallanix.extra.AUTOPLAY_INTENT");
                        if (null != pendingIntent) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Example: a download started under file A that finishes after a switch to
                    // file B, with the URI not ready in B's map, skips the status block of the
                    // DOWNLOADED handler, so its key stays pending and is debited here instead.
                    if (isPendingDownload(fromUri)) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // broadcast the event
                        broadcastDownloaded(fromUri, toPath);

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                    else {
                        // broadcast the event
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else if ("com.jallanix.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.jallanix.extra.KEY");
                if (null != fromUri && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    if (null != pendingDownloads) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Debit the download count
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
            else if ("com.jallanix.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.jallanix.extra.KEY");
                if (null != fromUri && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    if (null != pendingDownloads) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Debit the download count
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Set in onCreate; every broadcast helper and receiver registration uses it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Global map of cache file name => AudioCacheMap
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private NotificationManager notificationManager;
    /**
     * Created on first use by getNotificationBuilder and reused for every notification, so text
     * and progress set for one download stay on it until overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Empty until switchCache runs; while empty, the loader receiver accepts the first LOADED of
     * any file.
     */
    String currentCacheFile = "";
    /**
     * Started by the saver receiver once a save ends; cleared by loadCache and the loader receiver
     * when that file is handled.
     */
    private String queuedLoadFileName = "";

    /**
     * Name of the save in progress, or empty; null until onCreate sets it, then set by startSaving
     * and cleared by saver results and onDestroy.
     */
    private String savingFileName;
    /**
     * Name of the load in progress, or empty; null until onCreate sets it, then set by loadCache
     * and cleared by loader results and onDestroy.
     */
    private String loadingFileName;

    /**
     * Given to each map this service creates or adopts; turns each deletion result into a DELETED
     * broadcast or an error broadcast with a localized message naming the path.
     */
    private AudioCacheMap.FileDeletionListener deleteListener
            = new AudioCacheMap.FileDeletionListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The initializer runs when the service object is built, before onCreate, so a map exists
     * before any cache file is chosen; onCreate replaces it only when it is null or
     * AudioCacheMap.EMPTY.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * Stamps lastChangeTime on each status change so hasChangedSinceSave turns true, then
     * broadcasts STATUS_CHANGE and forwards to statusListener if one is set.
     */
    private AudioCacheListener.StatusListener statusCallback
            = new AudioCacheListener.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            broadcastStatusChange(key, status);

            if (null != statusListener) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Both stamps start at 0, so hasChangedSinceSave is false until the first change is stamped.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    private AudioCacheListener.StatusListener statusListener;
    /**
     * Keys of downloads started here or reported as downloading; null rather than empty when no
     * key is held.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised in showForegroundNotification and lowered, never below zero, by terminal download and
     * updater events.
     */
    private int activeDownloads;

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }
    /**
     * A null map removes the entry and a null or empty name is ignored. The registry is created on
     * first use as a ConcurrentHashMap, which rejects null keys and values, so the checks come
     * before put.
     */
    public static void registerCache(String file, AudioCacheMap cache) {
        if (null != file && file.length() > 0) {
            if (null == cacheMaps) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (null != cacheMaps) {
                if (null != cache) {
                    cacheMaps.put(file, cache);
                } else {
                    cacheMaps.remove(file);
                }
            }
        }
    }
    /**
     * Writes "notfound_" plus the file name as true into the private preferences file named
     * AudioCacheService, e.g. key "notfound_a.cache" for a.cache; apply writes in the background
     * without blocking.
     */
    private static void markNotFound(Context context, String fileName) {
        if (null != fileName && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the file name and starts AudioCacheSaver with only the name as
     * extra. A request for the file already being saved is dropped, but a different name replaces
     * savingFileName; e.g. saving a.cache then b.cache leaves b.cache tracked, so a SAVED for
     * a.cache is ignored.
     */
    private void startSaving(String fileName, AudioCacheMap cacheToSave) {
        if (null != fileName && fileName.length() > 0 && null != cacheToSave
                && !fileName.equals(savingFileName)) {
            // post a save intent to write the cache to the file
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cacheToSave);
            intent.putExtra("com.jallanix.extra.FILENAME", fileName);

            savingFileName = fileName;

            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Saves the current map under currentCacheFile only when a change was stamped after the last
     * completed save; while currentCacheFile is empty, startSaving does nothing.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaving(currentCacheFile, cache);
        }
    }
    /**
     * Sent by startDownload when the file is cached, present on disk and overwrite is false,
     * carrying the existing path.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.jallanix.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jallanix.extra.FROM_URI", fromUri);
        intent.putExtra("com.jallanix.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent when FileDownloader reports DOWNLOADING for a URI handled by the downloader receiver.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.jallanix.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jallanix.extra.FROM_URI", fromUri);
        intent.putExtra("com.jallanix.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Example: lastSaveTime 5000 and lastChangeTime 4800 gives false; a status change at 5200
     * makes it true. Equal stamps count as unchanged.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Channel id "audio_cache" matches the channel created in onCreate; ongoing and alert-once, so
     * repeated progress updates do not alert again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache").setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
                    .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Takes the text after the last '/', looking for '\\' only when no '/' is present; e.g.
     * "/data/files/song.mp3" gives "song.mp3", a path with no separator is returned whole, and
     * null gives "".
     */
    private static String getFileNameFromPath(String path) {
        String fileName = "";
        if (null != path) {
            int i = path.lastIndexOf('/');
            if (i < 0) {
                i = path.lastIndexOf('\\');
            }
            if (i >= 0) {
                fileName = path.substring(i + 1);
            }
            else {
                fileName = path;
            }
        }
        return fileName;
    }
    /**
     * Adding a key already present has no effect, so the set holds each URI once however often
     * DOWNLOADING repeats.
     */
    private void addPendingDownload(String key) {
        if (null == pendingDownloads) {
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Saves the current map under the given name, which startSaving also registers for that name;
     * an empty name does nothing.
     */
    final void saveCache(String fileName) {
        startSaving(fileName, cache);
    }
    /**
     * The item setters here and below forward to the current map and do nothing once onDestroy has
     * set `cache` to null.
     */
    @Override
    public void setItemValue(String key, int value) {
        if (null != cache) {
            cache.setValue(key, value);
        }
    }
    @Override
    public void setItemValueState(String key, int value, CacheItem.Status status) {
        if (null != cache) {
            cache.setValueState(key, value, status);
        }
    }

    @Override
    public void setItemStatus(String key, CacheItem.Status status) {
        if (null != cache) {
            cache.setStatus(key, status);
        }
    }
    /**
     * Sent from both the downloader and the updater receivers, so one download can produce this
     * broadcast twice.
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.jallanix.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jallanix.extra.FROM_URI", fromUri);
        intent.putExtra("com.jallanix.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes the map registered for fileName current and sets currentCacheFile last. With no
     * registered map it creates an empty one, registers it and starts loading the file; a later
     * LOADED calls this again with true and finds the registered map. With synchronizeData the
     * previous map's entries are merged into the chosen one.
     */
    void switchCache(String fileName, boolean synchronizeData) {
        AudioCacheMap newCache = getCache(fileName);
        if (null == newCache) {
            newCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
            newCache.statusListener = statusCallback;

            // Register the cache globally
            registerCache(fileName, newCache);

            // The empty map becomes current at once, so item calls made while the load runs act on
            // it.
            cache = newCache;

            // Ensure that we load the saved data
            loadCache(fileName);
        }
        else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusCallback;

            // Merging happens only when requested and the maps differ; with false, the previous
            // map's in-memory entries are not carried over to the new current map.
            if (synchronizeData) {
                if (null != cache && newCache != cache) {
                    newCache.merge(cache);
                }
            }

            cache = newCache;
        }

        currentCacheFile = fileName;
    }

    /**
     * Returns true when the URI is already pending, a download was started, or the file is cached
     * and present; false with no current map, a null or empty URI, or no connectivity. Each
     * started download raises activeDownloads through showForegroundNotification before the
     * service intent goes out.
     */
    public boolean startDownload(String fromUri, boolean overwrite,
            boolean autoplayAfterDownload,
            PendingIntent autoplayIntent) {
        boolean result;
        if (isPendingDownload(fromUri)) {
            // Avoid downloading again
            result = true;
        }
        else {
            if (null != cache && null != fromUri && fromUri.length() > 0) {
                // Example: with overwrite false, a cached item whose file exists is set READY and
                // ALREADY_IN_CACHE is sent; if its file was removed from disk, it is downloaded
                // again.
                if (overwrite || !cache.isCached(fromUri) ||
                        !new File(cache.getPath(fromUri)).exists()) {
                    if (ConnectivityChecker.isConnected()) {
                        // Show a foreground notification
                        showForegroundNotification(
                                getNotificationBuilder().setContentText("").build());

                        // set the cache status
                        cache.setStatus(fromUri, CacheItem.Status.QUEUED);

                        // Ensure that the directory exists
                        new File(cache.getDirectory()).mkdirs();
                        // Set the path for this download
                        cache.setPath(fromUri, cache.createFileName(fromUri));
                        // post a start intent to download this file
                        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                        intent.putExtra("com.jallanix.extra.FROM_URI", fromUri);
                        intent.putExtra("com.jallanix.extra.TO_PATH", cache.getPath(fromUri));
                        intent.putExtra("com.jallanix.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.jallanix.extra.AUTOPLAY", autoplayAfterDownload);
                        intent.putExtra("com.jallanix.extra.AUDIO_CACHE_FILENAME", currentCacheFile);
                        intent.putExtra("com.jallanix.extra.TIMESTAMP", System.currentTimeMillis());
                        if (null != autoplayIntent) {
                            intent.putExtra("com.jallanix.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        intent.putExtra("com.jallanix.extra.OVERWRITE", false);

                        ArrayList<String> unacceptableTypes = new ArrayList<String>();
                        unacceptableTypes.add("text/html");

                        intent.putStringArrayListExtra("com.jallanix.extra.UNACCEPTABLE_MIME_TYPES",
                                unacceptableTypes);

                        startService(intent);

                        // Added after startService, so a second call for the same URI before any
                        // event arrives returns true without starting another download.
                        addPendingDownload(fromUri);

                        result = true;
                    }
                    else {
                        // Without a connection nothing is queued, no notification is shown and
                        // activeDownloads is not raised.
                        result = false;
                    }
                }
                else {
                    // do not overwrite and the file exists
                    cache.setStatus(fromUri, CacheItem.Status.READY);

                    broadcastAlreadyInCache(fromUri, cache.getPath(fromUri));

                    result = true;
                }
            }
            else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Returns "" once onDestroy has cleared the map.
     */
    public String getCacheDirectory() {
        if (null != cache) {
            return cache.getDirectory();
        }
        else {
            return "";
        }
    }

    /**
     * Starts AudioCacheLoader unless that same file is already loading. A different name replaces
     * loadingFileName, so CANCELLED, FILE_NOT_FOUND and ERROR for the earlier name are then
     * ignored by the loader receiver.
     */
    void loadCache(String fileName) {
        if (null != fileName && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                // post a load intent to load the saved cache file
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.jallanix.extra.FILENAME", fileName);

                loadingFileName = fileName;

                startService(intent);

                // A queued request for this file is satisfied by starting it now.
                if (fileName.equals(queuedLoadFileName)) {
                    queuedLoadFileName = "";
                }
            }
        }
    }
    /**
     * Sent from deleteListener and from deleteItem's callback after a file is removed.
     */
    void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.jallanix.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jallanix.extra.FROM_URI", key);
        intent.putExtra("com.jallanix.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * The status is sent by enum name, e.g. "DOWNLOADED", and the item key in the FILE extra.
     */
    void broadcastStatusChange(String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.jallanix.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jallanix.extra.STATUS", status.name());
        intent.putExtra("com.jallanix.extra.FILE", key);

        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.jallanix.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jallanix.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.jallanix.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jallanix.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Used for both loader and saver cancels, so the file name alone does not tell which kind of
     * work was cancelled.
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.jallanix.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jallanix.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Generic error with an empty FILE extra and no message.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.jallanix.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jallanix.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for deletion failures, with a localized message naming the path.
     */
    void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.jallanix.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jallanix.extra.ERROR_MESSAGE", message);
        // The key is sent as the file name
        intent.putExtra("com.jallanix.extra.FILE", key);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null key or when no set exists.
     */
    boolean isPendingDownload(String key) {
        return null != pendingDownloads && null != key && pendingDownloads.contains(key);
    }

    /**
     * Plain download of a key with no overwrite and no autoplay.
     */
    @Override
    public boolean download(String key) {
        return startDownload(key, false, false, null);
    }
    /**
     * Returns true when the request passes the checks (current map, non-empty key, connected, key
     * cached), even if the path is empty and nothing is done. The file delete runs as a task and
     * its outcome arrives through the callback, after this method has returned.
     */
    @Override
    public boolean deleteItem(final String key) {
        boolean result;

        if (null != cache && null != key && key.length() > 0 && ConnectivityChecker.isConnected()
                && cache.isCached(key)) {
            final String path = cache.getPath(key);
            // Capturing the map at call time means a switchCache before the task ends does not
            // redirect the update to another file's map.
            final AudioCacheMap itemCache = cache;
            if (null != path && path.length() > 0) {
                if (new File(path).exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(
                            new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    // Runs when the task finishes, and acts on the map that held
                                    // the key, even when the service is gone by then.
                                    if (success) {
                                        // clear data from the cache
                                        itemCache.setSaved(key, false);
                                        itemCache.setStatus(key, CacheItem.Status.READY);
                                        // broadcast the result
                                        broadcastDeleted(key, path);
                                    }
                                    else {
                                        broadcastErrorMessage(key,
                                                getString(R.string.unable_to_delete_file,
                                                        path));
                                    }
                                }
                            });
                    deleteTask.execute(path);
                }
                else {
                    // File is already deleted so just update the status
                    cache.setSaved(key, false);
                    cache.setStatus(key, CacheItem.Status.READY);
                }
            }
            result = true;
        }
        else {
            result = false;
        }

        return result;
    }
    private void showForegroundNotification(Notification notification) {
        // Counted for each download that startDownload queues. Each terminal download event that
        // debits brings the count down, and the foreground notification stays until it reaches
        // zero.
        ++activeDownloads;

        // The same notification id is used for progress updates, so each call for another download
        // replaces the notification rather than adding one.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Returns CacheItem.empty() once the map is gone.
     */
    @Override
    public CacheItem getItem(String key) {
        CacheItem result;
        if (null != cache) {
            result = cache.getItem(key);
        }
        else {
            result = CacheItem.empty();
        }
        return result;
    }
    @Override
    public boolean isItemReady(String key) {
        boolean result;
        if (null != cache) {
            result = cache.isReady(key);
        }
        else {
            result = false;
        }
        return result;
    }
    @Override
    public boolean isItemCached(String key) {
        boolean result;
        if (null != cache) {
            result = cache.isCached(key);
        }
        else {
            result = false;
        }
        return result;
    }

    @Override
    public String getItemPath(String key) {
        String result;
        if (null != cache) {
            result = cache.getPath(key);
        }
        else {
            result = "";
        }
        return result;
    }

    @Override
    public String getItemFileName(String key) {
        String result;
        if (null != cache) {
            result = cache.getFileName(key);
        }
        else {
            result = "";
        }
        return result;
    }

    /**
     * Null for a null or empty name, or before any map has been registered.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache;
        if (null != filename && filename.length() > 0 && null != cacheMaps) {
            cache = cacheMaps.get(filename);
        }
        else {
            cache = null;
        }
        return cache;
    }
    @Override
    public void setItemSaved(String key, boolean saved) {
        if (null != cache) {
            cache.setSaved(key, saved);
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder wrapping this service is returned for each bind.
        return new ServiceBinder<>(this);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the platform to call onRebind when clients bind again later.
        return true;
    }

    /**
     * Creates the broadcast manager first, because every registration below uses it, then sets up
     * connectivity checking, the notification channel, listeners on the current map and the four
     * receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.setContext(this);

        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);

        // Android 8 and later require a channel before any notification on it can be shown; this
        // one is low importance, hidden on the lock screen, without badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the notification channel for Android 8
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The EMPTY map is replaced by a real one so item writes have a map to go into.
        if (null == cache || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // deleteListener was already passed to the constructor; only the status callback is
        // attached here.
        cache.statusListener = statusCallback;

        // Listen for download events
        if (null == downloaderReceiver) {
            IntentFilter intentFilter
                    = new IntentFilter("com.jallanix.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.jallanix.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.jallanix.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.jallanix.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.jallanix.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (null != downloaderReceiver) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (null == saverReceiver) {
            IntentFilter intentFilter
                    = new IntentFilter("com.jallanix.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.jallanix.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.jallanix.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (null != saverReceiver) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);

                // Set only once the receiver is registered, so savingFileName is null before this
                // point.
                savingFileName = "";
            }
        }

        if (null == loaderReceiver) {
            IntentFilter intentFilter
                    = new IntentFilter("com.jallanix.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.jallanix.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.jallanix.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.jallanix.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (null != loaderReceiver) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);

                loadingFileName = "";
            }
        }

        if (null == updaterReceiver) {
            IntentFilter intentFilter
                    = new IntentFilter("com.jallanix.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.jallanix.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.jallanix.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (null != updaterReceiver) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }
    /**
     * Unregisters the receivers first so no late event touches the state, then saves if changed
     * while `cache` is still set, then detaches listeners and drops the map. The saver's result
     * arrives after its receiver is gone, so lastSaveTime is not updated for this save.
     */
    @Override
    public void onDestroy() {
        if (null != downloaderReceiver) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFileName = "";
        }
        if (null != loaderReceiver) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFileName = "";
        }
        if (null != updaterReceiver) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (null != cache) {
            cache.statusListener = null;
            // A map kept in the static registry then no longer calls into this destroyed service.
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    /**
     * Dispatches on the action; START and SET_ITEM do nothing beyond starting the service.
     * START_NOT_STICKY tells the system not to recreate the service after killing it unless new
     * start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.jallanix.AudioCache.action.START")) {

        }
        else if (action.equals("com.jallanix.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.jallanix.extra.FILENAME");
            // An empty name falls back to the current file; if that is also empty, startSaving
            // ignores the request.
            if (null == fileName || fileName.length() == 0) {
                if (null != currentCacheFile && currentCacheFile.length() > 0) {
                    fileName = currentCacheFile;
                }
            }

            boolean mustSave = true;
            // Example: with ONLY_IF_CHANGED set and no change since the last save, no save is
            // started; without the flag a save starts even when nothing changed.
            if (intent.getBooleanExtra("com.jallanix.extra.ONLY_IF_CHANGED", false)) {
                if (!hasChangedSinceSave()) {
                    mustSave = false;
                }
            }

            if (mustSave) {
                saveCache(fileName);
            }
        }
        else if (action.equals("com.jallanix.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.jallanix.extra.FILENAME");
            // An empty name falls back to the current file; if that is also empty, loadCache
            // ignores the request.
            if (null == fileName || fileName.length() == 0) {
                if (null != currentCacheFile && currentCacheFile.length() > 0) {
                    fileName = currentCacheFile;
                }
            }

            loadCache(fileName);
        }
        else if (action.equals("com.jallanix.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.jallanix.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.jallanix.extra.FROM_URI");

            boolean overwrite = intent.getBooleanExtra("com.jallanix.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.jallanix.extra.AUTOPLAY", false);
            PendingIntent intentToAutoplay = intent.getParcelableExtra(
                    "com.jallanix.extra.AUTOPLAY_INTENT");

            startDownload(fromUri, overwrite, autoplay, intentToAutoplay);
        }
        else if (action.equals("com.jallanix.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.jallanix.extra.FROM_URI");
            // An empty or missing key is ignored, so deleteItem is called only with a usable key.
            if (null != key && key.length() > 0) {
                deleteItem(key);
            }
        }

        return START_NOT_STICKY;
    }
    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }
}
