package com.cyrevik.khotabjom3a;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void storeRules() {
        AudioCacheMap map = new AudioCacheMap();
        List<String> heard = new ArrayList<>();
        map.setListener((key, status) -> heard.add(key + " " + status));

        // Unknown keys give the defaults and add nothing.
        assertFalse(map.hasItem("u"));
        assertEquals("", map.getItemPath("u"));
        assertEquals("", map.getItemSize("u"));
        assertEquals(CacheItem.CacheStatus.NONE, map.getItemStatus("u"));
        assertEquals(CacheItem.CacheStatus.NONE, map.getItem("u").status);
        assertFalse(map.hasItem("u"));

        // A setter adds the item; only an existing file makes it cached.
        map.setItemSizeAndStatus("u", 42, CacheItem.CacheStatus.DOWNLOADED);
        assertTrue(map.hasItem("u"));
        assertEquals("42", map.getItemSize("u"));
        assertFalse(map.isCached("u"));
        map.setItemExists("u", true);
        map.setItemPath("u", "/cache/u");
        assertTrue(map.isCached("u"));
        assertEquals(List.of("u DOWNLOADED"), heard);

        // The parcel carries the items, not the listener.
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        CacheItem item = copy.getItem("u");
        assertEquals("/cache/u", item.path);
        assertEquals(42, item.size);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertTrue(copy.isCached("u"));
        copy.setItemStatus("u", CacheItem.CacheStatus.READY);
        assertEquals(1, heard.size());

        // One URL, one file in the cache folder.
        String path = map.generatePath("http://host/a.mp3");
        assertEquals(map.getCacheDirPath(), new File(path).getParent());
        assertEquals(path, copy.generatePath("http://host/a.mp3"));
        assertNotEquals(path, map.generatePath("http://host/b.mp3"));
    }
}
