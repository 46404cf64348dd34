/*
 * Declares, per string key, the operations clients use on the audio cache: setting an item's
 * value, status and saved flag, downloading, deleting and querying items, while StatusListener
 * receives a key's new status.
 */
package com.jallanix;

/**
 * What clients of the audio cache may ask of it.
 */
public interface AudioCacheListener {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setItemValue(String key, int value);

    void setItemValueState(String key, int value, CacheItem.Status status);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemSaved(String key, boolean saved);

    boolean download(String key);

    boolean deleteItem(String key);

    CacheItem getItem(String key);

    boolean isItemReady(String key);

    boolean isItemCached(String key);

    String getItemPath(String key);

    String getItemFileName(String key);
}
