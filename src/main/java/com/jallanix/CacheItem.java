package com.jallanix;

/**
 * What the cache knows of one key: where its file lies, a value, its status and whether it is
 * saved.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    int value;
    Status status = Status.READY;
    boolean saved;

    static CacheItem empty() {
        return new CacheItem();
    }
}
