package com.cyrevik.khotabjom3a;

/**
 * One cached audio file: where it is stored, its size, its status and whether the file exists.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String path = "";
    int size;
    CacheStatus status = CacheStatus.NONE;
    boolean exists;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
