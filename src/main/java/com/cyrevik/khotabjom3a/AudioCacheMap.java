package com.cyrevik.khotabjom3a;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: items keyed by URL. It travels in Intents as a Parcelable; the parcel carries
 * the items, not the listener.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = new CacheItem();
                String cacheKey = in.readString();
                item.path = in.readString();
                item.size = in.readInt();
                item.status = CacheItem.CacheStatus.valueOf(in.readString());
                item.exists = in.readInt() != 0;
                map.items.put(cacheKey, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private CacheListener listener;

    // A setter on an unknown key adds the item.
    private CacheItem itemFor(String cacheKey) {
        CacheItem item = items.get(cacheKey);
        if (item == null) {
            item = new CacheItem();
            items.put(cacheKey, item);
        }
        return item;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean hasItem(String cacheKey) {
        return items.containsKey(cacheKey);
    }

    @Override
    public boolean isCached(String cacheKey) {
        return getItem(cacheKey).exists;
    }

    @Override
    public void setItemSize(String cacheKey, int size) {
        itemFor(cacheKey).size = size;
    }

    @Override
    public void setItemSizeAndStatus(String cacheKey, int size, CacheItem.CacheStatus status) {
        setItemSize(cacheKey, size);
        setItemStatus(cacheKey, status);
    }

    @Override
    public void setItemStatus(String cacheKey, CacheItem.CacheStatus status) {
        CacheItem item = itemFor(cacheKey);
        if (item.status != status) {
            item.status = status;
            if (listener != null) listener.onStatusChanged(cacheKey, status);
        }
    }

    @Override
    public void setItemExists(String cacheKey, boolean exists) {
        itemFor(cacheKey).exists = exists;
    }

    @Override
    public void setItemPath(String cacheKey, String path) {
        itemFor(cacheKey).path = path;
    }

    /**
     * The app's folder under the external storage directory; the map is made before the service
     * has a Context, so it can't ask one for a folder.
     */
    @Override
    public String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(), "khotabjom3a/audio").getPath();
    }

    @Override
    public String getItemPath(String cacheKey) {
        return getItem(cacheKey).path;
    }

    @Override
    public String getItemSize(String cacheKey) {
        CacheItem item = items.get(cacheKey);
        return item != null ? String.valueOf(item.size) : "";
    }

    @Override
    public CacheItem.CacheStatus getItemStatus(String cacheKey) {
        return getItem(cacheKey).status;
    }

    // An unknown key gives an empty item: path "", status NONE, no file.
    @Override
    public CacheItem getItem(String cacheKey) {
        CacheItem item = items.get(cacheKey);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The file name is the SHA-256 of the URL, so one URL always maps to one file and different
     * URLs to different files.
     */
    @Override
    public String generatePath(String inputUrl) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(inputUrl.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(String.format("%02x", b));
            }
            return new File(getCacheDirPath(), name.toString()).getPath();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.path);
            dest.writeInt(item.size);
            dest.writeString(item.status.name());
            dest.writeInt(item.exists ? 1 : 0);
        }
    }
}
