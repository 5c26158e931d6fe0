/*
 * Process-wide holder of one BitmapLruCache keyed by attachment id. getInstance uses
 * double-checked locking on the volatile field, so the lock is only taken until the instance
 * exists.
 */
package com.valdetec.texter.util;

import android.graphics.Bitmap;

public class BitmapCacheHelper {
    private BitmapLruCache memoryCache;
    private static volatile BitmapCacheHelper instance = null;

    public static BitmapCacheHelper getInstance() {

        BitmapCacheHelper result = instance;

        if (result == null) {
            synchronized (BitmapCacheHelper.class) {
                result = instance;
                if (result == null) {
                    instance = result = new BitmapCacheHelper();
                }
            }
        }

        return result;
    }

    private BitmapCacheHelper() {
        memoryCache = new BitmapLruCache();
    }

    public void addBitmapToMemoryCache(Long attachmentKey, Bitmap bitmap) {
        // An existing entry for the key is kept and the new bitmap ignored. Null bitmaps are
        // skipped because LruCache rejects null values.
        if (getBitmapFromMemCache(attachmentKey) == null) {
            if (bitmap == null)
                return;
            memoryCache.put(attachmentKey, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(Long attachmentKey) {
        return memoryCache.get(attachmentKey);
    }

    public void releaseBitmap(Long attachmentKey) {
        memoryCache.remove(attachmentKey);
    }

    public void clearCache() {
        // Drops every entry, so later lookups return null until bitmaps are added again.
        memoryCache.evictAll();
    }


}
