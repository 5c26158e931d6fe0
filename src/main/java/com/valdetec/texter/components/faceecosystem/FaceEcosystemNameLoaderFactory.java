/*
 * Lazily builds process-wide singletons for name lookup. A disk cache in the private "names"
 * directory sits under a cache that converts String values to bytes, which is wrapped in a soft
 * memory cache. A network loader queries names one key at a time, and a CacheResourceLoader joins
 * that loader with a memory cache and the name cache. The getters are static and synchronized, so
 * the context or configuration of the first caller fixes each instance for all later calls.
 */
package com.valdetec.texter.components.faceecosystem;

import android.content.Context;

import com.valdetec.cache.Cache;
import com.valdetec.cache.DiskCache;
import com.valdetec.cache.MemoryCache;
import com.valdetec.cache.SoftMemoryWrapperCache;
import com.valdetec.cache.ValueConvertingCache;
import com.valdetec.concurrency.RestorableConverter;
import com.valdetec.resource.CacheResourceLoader;
import com.valdetec.resource.ResourceLoader;
import com.valdetec.texter.framework.AndroidTexterConfiguration;
import com.valdetec.util.DataConversionException;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class FaceEcosystemNameLoaderFactory {

    private static ResourceLoader<String, String> faceEcoNameResourceLoader;
    private static ResourceLoader<String, String> faceEcosystemCachedResourceLoader;

    public synchronized static ResourceLoader<String, String> getFaceEcosystemCachedResourceLoader(
            AndroidTexterConfiguration config) {
        if (faceEcosystemCachedResourceLoader == null) {
            Cache<String, Boolean> memoryCache = new MemoryCache<String, Boolean>();
            Cache<String, String> diskCache = getFaceEcosystemNameCache(config.context);
            // The network loader is built through its own getter, so it is shared with any other
            // caller of that getter.
            faceEcosystemCachedResourceLoader = new CacheResourceLoader<String, String>(
                    getFaceEcosystemNameResourceLoader(config), memoryCache, diskCache);
        }

        return faceEcosystemCachedResourceLoader;
    }

    private static Cache<String, String> faceEcoNameCache;
    private static DiskCache<String> faceEcoNameDiskCache;

    public synchronized static Cache<String, String> getFaceEcosystemNameCache(Context context) {
        if (faceEcoNameCache == null) {
            RestorableConverter<String, byte[]> dataConverter = new RestorableConverter<String, byte[]>() {
                @Override
                public byte[] convert(String value) throws DataConversionException {
                    // getBytes and new String both use the platform default charset, so stored
                    // values round-trip when that charset does not change.
                    return value.getBytes();
                }

                @Override
                public String restore(byte[] data) throws DataConversionException {
                    return new String(data);
                }
            };

            Cache<String, byte[]> valueConvertingCache = getFaceEcosystemNameDiskCache(context);
            Cache<String, String> valueConvertingRestoringCache = new ValueConvertingCache<String, String, byte[]>(
                    valueConvertingCache, dataConverter);

            // The soft memory layer sits in front of the converting disk-backed cache.
            faceEcoNameCache = new SoftMemoryWrapperCache<String, String>(valueConvertingRestoringCache);
        }

        return faceEcoNameCache;
    }

    public synchronized static DiskCache<String> getFaceEcosystemNameDiskCache(Context context) {
        if (faceEcoNameDiskCache == null) {
            System.currentTimeMillis();

            // 128 KB
            long maxFileSize = 131072L;

            // max age is 2 days
            long timeToLiveInMilliseconds = 1000L * 60L * 60L * 24L * 2L;

            // Limits: 131072 bytes per file, and a time to live of 1000*60*60*24*2 = 172,800,000
            // ms.
            faceEcoNameDiskCache = new DiskCache<String>(context.getDir("names", Context.MODE_PRIVATE),
                    maxFileSize, timeToLiveInMilliseconds);
        }
        return faceEcoNameDiskCache;
    }

    private static ResourceLoader<String, String> getFaceEcosystemNameResourceLoader(
            final AndroidTexterConfiguration config) {
        if (faceEcoNameResourceLoader == null) {
            faceEcoNameResourceLoader = new ResourceLoader<String, String>() {
                @Override
                public String query(String key) throws Exception {
                    // Each query makes one network call through the configuration's network
                    // component.
                    return config.network.loadFaceEcosystemName(key);
                }

                @Override
                public List<String> queryAll(List<String> keys) throws Exception {
                    // queryAll calls query once per key, in order, so results line up with keys,
                    // nulls included.
                    List<String> ret = new ArrayList<String>();
                    for (String key : keys) {
                        ret.add(query(key));
                    }
                    return ret;
                }

                @Override
                public boolean search(String key) throws Exception {
                    // search reports true for any key without a lookup.
                    return true;
                }
            };
        }

        return faceEcoNameResourceLoader;
    }

}
