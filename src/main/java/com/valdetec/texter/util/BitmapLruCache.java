/*
 * An LruCache of bitmaps that counts kilobytes rather than entries, also reachable through the
 * ImageCache getBitmap and putBitmap methods.
 */
package com.valdetec.texter.util;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapLruCache extends LruCache<Long, Bitmap> implements ImageCache {
    /**
     * The default budget is the whole maximum heap in kilobytes, matching sizeOf; a 256 MB heap
     * gives 262144.
     */
    private static final int DEFAULT_CACHE_SIZE = (int) (Runtime.getRuntime().maxMemory() / 1024);

    public BitmapLruCache() {
        this(DEFAULT_CACHE_SIZE);
    }

    public BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    @Override
    public Bitmap getBitmap(Long key) {
        return get(key);
    }

    @Override
    public void putBitmap(Long key, Bitmap value) {
        put(key, value);
    }

    @Override
    protected int sizeOf(Long key, Bitmap bitmap) {
        // A null bitmap counts as 0. A 1000 by 1000 ARGB_8888 bitmap has 4000 row bytes, so it
        // counts 4000 * 1000 / 1024 = 3906, and bitmaps under 1 KB count as 0.
        if (bitmap == null) {
            return 0;
        }
        // The cache size will be measured in kilobytes rather than
        // number of items.
        return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
    }
}
