/*
 * Keeps entries in the protected map; each operation delegates to it. clear swaps in a new empty
 * map instead of emptying the old one, so a subclass can choose the map type by overriding clear.
 */
package com.valdetec.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps track of all objects in memory
 * 
 * 
 */
public class MemoryCache<TKey, TValue> implements Cache<TKey, TValue> {

  protected Map<TKey, TValue> cache;

  public MemoryCache() {
    cache = new HashMap<TKey, TValue>();
  }

  @Override
  public void put(TKey key, TValue value) {
    cache.put(key, value);
  }

  @Override
  public TValue get(TKey key) {
    return cache.get(key);
  }

  @Override
  public boolean exists(TKey key) {
    return cache.containsKey(key);
  }

  @Override
  public void delete(TKey key) {
    cache.remove(key);
  }

  @Override
  public void clear() {
    this.cache = new HashMap<TKey, TValue>();
  }

}
