/*
 * MemoryCache backed by SoftHashMap, installed by the constructor and by every clear.
 */
package com.valdetec.cache;

import com.valdetec.util.SoftHashMap;

public class SoftMemoryCache<TKey, TValue> extends MemoryCache<TKey, TValue> {

  public SoftMemoryCache() {
    clear();
  }

  @Override
  public void clear() {
    cache = new SoftHashMap<TKey, TValue>();
  }
}
