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

    public void addBitmapToMemoryCache(Long uri, Bitmap bitmap) {
        if (getBitmapFromMemCache(uri) == null) {
            if (bitmap == null)
                return;
            memoryCache.put(uri, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(Long uri) {
        return memoryCache.get(uri);
    }

    public void releaseBitmap(Long uri) {
        memoryCache.remove(uri);
    }

    public void clearCache() {
        memoryCache.evictAll();
    }


}
