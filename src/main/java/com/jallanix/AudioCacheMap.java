/*
 * Backs the cache with a LinkedHashMap in access order, so every get or put moves a key to the end
 * and the front holds the entry used longest ago. When a put goes past capacity, the front entry
 * is evicted, its file is deleted and the outcome goes to the deletion listener. Status changes
 * reach the status listener only after the map's lock is released. toJSON and readJSON persist and
 * restore the items in the same order.
 */
package com.jallanix;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Cache items by key, least recently used first. Past its capacity the least recently used item
 * is dropped and its file deleted. Shared between the service and its worker services, so every
 * access is synchronized.
 */
public class AudioCacheMap {
    public interface FileDeletionListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * With capacity 0, every put evicts the entry it just added, so this map stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Each listener is read once into a local before use, so a concurrent change cannot null it
     * between the check and the call.
     */
    volatile FileDeletionListener deleteListener;
    volatile AudioCacheListener.StatusListener statusListener;
    private final Map<String, CacheItem> items;

    AudioCacheMap(final int capacity, FileDeletionListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // For example, with capacity 2 holding a and b, putting c makes size 3, which
                // exceeds 2, so a, the least recently used, is removed.
                if (size() <= capacity) {
                    return false;
                }
                String path = eldest.getValue().path;
                if (path.length() > 0) {
                    File file = new File(path);
                    // A file already gone counts as success.
                    boolean success = file.delete() || !file.exists();
                    FileDeletionListener listener = AudioCacheMap.this.deleteListener;
                    if (null != listener) {
                        listener.onFileDeleted(eldest.getKey(), path, success);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Creates and inserts an item for an unknown key, which may evict another entry; callers hold
     * the lock.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (null == item) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    synchronized boolean isReady(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return null != item && item.saved && item.path.length() > 0;
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets a fresh item that is not stored, so changes made to it are lost.
        return null != item ? item : CacheItem.empty();
    }

    synchronized String getPath(String key) {
        return getItem(key).path;
    }

    /**
     * For "/music/x.mp3" this yields "x.mp3"; a path with no slash is returned whole, and an
     * unknown key yields an empty string.
     */
    String getFileName(String key) {
        String path = getPath(key);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    synchronized void setSaved(String key, boolean saved) {
        item(key).saved = saved;
    }

    synchronized void setValue(String key, int value) {
        item(key).value = value;
    }

    /**
     * Value and status are set under separate lock acquisitions, and the status listener runs
     * after both.
     */
    void setValueState(String key, int value, CacheItem.Status status) {
        setValue(key, value);
        setStatus(key, status);
    }

    void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        // Called after the lock is released, so the listener never runs while holding this map's
        // lock.
        AudioCacheListener.StatusListener listener = statusListener;
        if (null != listener) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Copies the other map's items in, over any of this map's under the same keys.
     */
    void merge(AudioCacheMap other) {
        // The other map is copied under its own lock and then inserted under this one, so the two
        // locks are never held together; the same CacheItem objects end up in both maps, and
        // inserts past capacity evict.
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "AudioCache").getAbsolutePath();
    }

    /**
     * A new name on each call, so that each download gets a path where no file is yet, keeping
     * the key's file extension.
     */
    String createFileName(String key) {
        // For a key ending in ".mp3" the result is the directory, a slash, a random UUID and
        // ".mp3"; with no extension the UUID stands alone.
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        return getDirectory() + "/" + UUID.randomUUID()
                + (extension.length() > 0 ? "." + extension : "");
    }

    synchronized String toJSON() throws JSONException {
        JSONArray array = new JSONArray();
        // Iteration runs from least to most recently used, and readJSON inserts in array order, so
        // a round trip keeps the order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path)
                    .put("value", item.value).put("status", item.status.name())
                    .put("saved", item.saved));
        }
        return array.toString();
    }

    synchronized void readJSON(String json) throws JSONException {
        // A missing field throws JSONException and an unknown status name throws
        // IllegalArgumentException; items read before the failure stay in the map.
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.path = object.getString("path");
            item.value = object.getInt("value");
            item.status = CacheItem.Status.valueOf(object.getString("status"));
            item.saved = object.getBoolean("saved");
            items.put(object.getString("key"), item);
        }
    }
}
