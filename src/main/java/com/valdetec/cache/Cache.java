package com.valdetec.cache;

/**
 * An object that can cache some data. This is really useful if some object can be cashed and retrieved using a key.
 * 
 * 
 * @param <TKey> The object type that is used as a key. Usually string.
 * @param <TValue> The object that is being cashed.
 */
public interface Cache<TKey, TValue> {

  /**
   * Put a data key in cache
   * 
   * @param key A key to retrieve this cached object.
   * @param value The data that is being cached.
   */
  void put(TKey key, TValue value);

  /**
   * Retrieve the data from cache by it's key.
   * 
   * @param key The key that was used to retrieve this data later on from cache. If value does not exist will return
   *          <code>null</code>.
   * @return The data that was cached to provided key.
   */
  TValue get(TKey key);


  /**
   * True if something is stored under the key. In MemoryCache a key stored with a null value
   * counts as existing while get returns null.
   */
  boolean exists(TKey key);

  /**
   * Remove data from cache.
   * 
   * @param key The key under which data was asosiated in cache. Providing <code>null</code> will not cause an
   *          exception.
   */
  void delete(TKey key);

  /**
   * Delete all cash objects.
   */
  void clear();
}
