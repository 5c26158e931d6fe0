package com.valdetec.cache;

import java.io.Serializable;

/**
 * Holder for a cache entry
 * 
 * 
 */
public class CacheEntry implements Serializable {

  private static final long serialVersionUID = 7563808284991093488L;

  /**
   * The unique id for the database
   */
  public long id = -1;

  /**
   * The key for the cache
   */
  public String key;

  /**
   * The data for the cache (serialized)
   */
  public byte[] data;

  /**
   * Stored in the expires column.
   */
  public long expires;

  /**
   * An optional tag that you can use to group nodes
   */
  public String tag;

  public static String getStringData(CacheEntry entry) {
    // Uses the platform default charset; data must not be null.
    return new String(entry.data);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final CacheEntry other = (CacheEntry)obj;
    if ((this.key == null) ? (other.key != null) : !this.key.equals(other.key)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    int hash = 237;
    // Consistent with equals; a null key hashes to 237.
    hash = hash + (this.key != null ? this.key.hashCode() : 0);
    return hash;
  }
}
