/*
 * Lazily created process-wide singleton around an LruCache that measures each entry by its
 * bitmap's byte count. Eviction therefore follows memory used, not the number of entries.
 */
package de.elvivio.widget;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * App-wide in-memory bitmap cache, least recently used first out, limited to an eighth of the heap.
 */
public class BitmapMemoryCache {

    private static BitmapMemoryCache instance;

    private final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };

    /**
     * synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized BitmapMemoryCache getInstance() {
        if (instance == null) instance = new BitmapMemoryCache();
        return instance;
    }

    public Bitmap get(String key) {
        return cache.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        cache.put(key, bitmap);
    }
}
