package com.cyrevik.khotabjom3a;

/**
 * Told of each change of a cache item's status.
 */
public interface CacheListener {
    void onStatusChanged(String cacheKey, CacheItem.CacheStatus status);
}
