package com.valdetec.cache;

/**
 * Wraps an internal cache. Writes go to the internal cache; values read
 * from it are kept as a shared copy with SoftReferences.
 * 
 * This allows for a durable, shared cache layer that 
 * shares references with other threads that will 
 * become relinquished when the memory is full.
 */
public class SoftMemoryWrapperCache<Key, Value> extends SoftMemoryCache<Key, Value> {

    private Cache<Key, Value> internal;

    public SoftMemoryWrapperCache(Cache<Key, Value> internal) {
        this.internal = internal;
    }

    @Override
    public void put(Key key, Value value) {
        // first deffer to the internal cache
        internal.put(key, value);
        // drop any soft copy so the next get reads the new value
        super.delete(key);
    }

    @Override
    public Value get(Key key) {

        // The soft copy is checked first, so a hit here never consults the internal cache.
        Value value = super.get(key);
        
        if (value != null) {
            return value;
        }

        // try to grab it from the internal cache.
        value = internal.get(key);
        
        if (value == null) {
            // couldn't get it from anywhere. too bad
            return null;
        }

        // Keeps the internal hit as a soft shared copy, so later reads from any thread skip the
        // internal cache until memory pressure clears it.
        super.put(key, value);
        
        // we have the value, and theres no local copy. cool, store it locally.
        return value;
    }

    @Override
    public boolean exists(Key key) {
        // True if either layer has the key.
        return super.exists(key) || internal.exists(key);
    }

    @Override
    public void delete(Key key) {
        super.delete(key);
        // Both layers are cleared so a later get cannot fall back to the internal value.
        internal.delete(key);
        
    }

    @Override
    public void clear() {
        super.clear();
        
        if (internal != null) {
            internal.clear();
        }
    }

}
