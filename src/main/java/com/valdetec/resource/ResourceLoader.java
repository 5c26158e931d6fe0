/*
 * Keyed lookup contract: an existence check, a single fetch and a batch fetch, each able to throw.
 */
package com.valdetec.resource;

import java.util.List;

public interface ResourceLoader<TKey, TValue> {

    boolean search(TKey key) throws Exception;

    TValue query(TKey key) throws Exception;

    List<TValue> queryAll(List<TKey> keys) throws Exception;
}
