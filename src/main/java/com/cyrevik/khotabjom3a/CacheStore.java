package com.cyrevik.khotabjom3a;

/**
 * A store of cache items keyed by URL. Getters on an unknown key give "", NONE or
 * CacheItem.empty(); setters on an unknown key add the item.
 */
public interface CacheStore {
    void setListener(CacheListener listener);

    boolean hasItem(String cacheKey);

    boolean isCached(String cacheKey);

    void setItemSize(String cacheKey, int size);

    void setItemSizeAndStatus(String cacheKey, int size, CacheItem.CacheStatus status);

    void setItemStatus(String cacheKey, CacheItem.CacheStatus status);

    void setItemExists(String cacheKey, boolean exists);

    void setItemPath(String cacheKey, String path);

    // Not getCacheDir(): a Service implementing this store would clash with Context.getCacheDir().
    String getCacheDirPath();

    String getItemPath(String cacheKey);

    String getItemSize(String cacheKey);

    CacheItem.CacheStatus getItemStatus(String cacheKey);

    CacheItem getItem(String cacheKey);

    String generatePath(String inputUrl);
}
