/*
 * Wraps Android's LruCache with default sizing, so each bitmap counts as one entry and the limit
 * is a count, not bytes.
 */
package com.lornevex.Editorfunctions;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Keeps up to maxEntries bitmaps by key, dropping the least recently used first.
 */
public class MemoryCache {

    private final LruCache<String, Bitmap> bitmaps;

    public MemoryCache(int maxEntries) {
        // LruCache rejects a maxEntries of zero or less with IllegalArgumentException.
        this.bitmaps = new LruCache<>(maxEntries);
    }

    public Bitmap get(String key) {
        return bitmaps.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        bitmaps.put(key, bitmap);
    }
}
