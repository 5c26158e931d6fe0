package com.valdetec.resource;

import com.valdetec.cache.Cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Read-through cache: searchCache holds existence answers and queryCache holds values. Both fall
 * back to resourceLoader.
 */
public class CacheResourceLoader<TKey, TValue> implements ResourceLoader<TKey, TValue> {

    private final Cache<TKey, TValue> queryCache;
    private final Cache<TKey, Boolean> searchCache;
    private final ResourceLoader<TKey, TValue> resourceLoader;
    private final boolean rememberNull;

    public CacheResourceLoader(ResourceLoader<TKey, TValue> resourceLoader, Cache<TKey, Boolean> searchCache, Cache<TKey, TValue> queryCache) {
        this.rememberNull = true;

        if (searchCache == null || queryCache == null || resourceLoader == null) {
            throw new IllegalArgumentException("Parameters cannot be null");
        }

        this.resourceLoader = resourceLoader;
        this.queryCache = queryCache;
        this.searchCache = searchCache;
    }

    public CacheResourceLoader(ResourceLoader<TKey, TValue> resourceLoader, Cache<TKey, Boolean> searchCache, Cache<TKey, TValue> queryCache, boolean rememberNull) {
        this.rememberNull = rememberNull;

        if (searchCache == null || queryCache == null || resourceLoader == null) {
            throw new IllegalArgumentException("Parameters cannot be null");
        }

        this.resourceLoader = resourceLoader;
        this.queryCache = queryCache;
        this.searchCache = searchCache;
    }

    @Override
    public boolean search(TKey key) throws Exception {
        // A cached false is returned too, so a remembered miss never reaches the loader again
        // until delete or clear.
        if (searchCache.exists(key)) {
            return searchCache.get(key);
        }

        //query cache already knows about it.
        if (queryCache.exists(key)) {
            // Holding a value implies the key exists.
            searchCache.put(key, true);

            return true;
        }

        //ask the resource loader and then store for next time; an error is not a miss, so it
        //leaves no answer cached for this key
        boolean exists = resourceLoader.search(key);

        searchCache.put(key, exists);

        return exists;
    }

    @Override
    public TValue query(TKey key) throws Exception {
        TValue result = queryCache.get(key);

        // Null results are never cached, so a key the loader lacks is queried every time.
        // rememberNull does not apply here.
        if (result == null) {
            //ask the resource loader and then store for next time
            TValue resultQuery = resourceLoader.query(key);

            if (resultQuery != null) {
                queryCache.put(key, resultQuery);
                result = resultQuery;
            }
        }

        return result;
    }

    @Override
    public List<TValue> queryAll(List<TKey> keys) throws Exception {
        List<TKey> unique = new ArrayList<TKey>();
        Map<TKey, TValue> results = new HashMap<TKey, TValue>();

        for (TKey key : keys) {
            TValue alreadyExists = queryCache.get(key);

            if (alreadyExists == null) {
                // A repeated uncached key is added once per occurrence.
                unique.add(key);
            }else{
                results.put(key, alreadyExists);
            }
        }

        List<TValue> values = resourceLoader.queryAll(unique);

        // ensure the size of the list we got back is the same size that we asked for.
        if (values.size() != unique.size()) {
            throw new Exception("Incorrect response length");
        }

        // iterate the unique keys
        for (int i = 0; i < unique.size(); i++) {
            // Loaded values go only into results, not queryCache, so queryAll never warms the
            // cache.
            results.put(unique.get(i), values.get(i));
        }

        List<TValue> finalValues = new ArrayList<>();

        // now link it up with the values that are still inside the results
        for (TKey key : keys) {
            // The output matches keys in order and length, duplicates included.
            finalValues.add(results.get(key));
        }

        return finalValues;
    }

    public void clear() {
        queryCache.clear();
        searchCache.clear();
    }

    public void delete(TKey key) {
        queryCache.delete(key);
        searchCache.delete(key);
    }
}
