/*
 * A GenericLocalDirectory whose collections come from a factory that makes synchronized TreeSets
 * ordered by GenericLocalDirectory.COMPARATOR. It can be filled from a collection by computing
 * each value's key with a sorter.
 */
package com.valdetec.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.TreeSet;

public class SetDirectory<TKey, TValue> extends GenericLocalDirectory<TKey, TValue> {

	private static final long serialVersionUID = -7397620823732731308L;

	public SetDirectory() {
		super(SerializableFactory.<TValue>getInstance());
	}
		
	public SetDirectory(Collection<TValue> initialData, InputCallable<TValue, TKey> sorter) throws Exception {
		this();

		// Null or empty data returns before the sorter is checked, so a null sorter is accepted in
		// that case.
		if (CollectionUtil.isNullOrEmpty(initialData)) {
			// Do nothing.
			return;
		}

		if (sorter == null) {
			throw new NullPointerException("Need to have a sorter");
		}

		// Holding the collection's monitor while iterating is what Collections.synchronized
		// wrappers require to avoid concurrent modification.
		synchronized (initialData) {
			for (TValue obj : initialData) {
				TKey key = sorter.call(obj);

				add(key, obj);
			}
		}
	}

	/** We want to make sure that the Factory class we use won't break when we serialize this. **/
	private static class SerializableFactory<T> implements Factory<Collection<T>>, Serializable {

		private static final long serialVersionUID = -6191224293092850629L;
		/**
		 * A single shared factory that is Serializable; getInstance casts it to each caller's
		 * value type, which erasure permits.
		 */
		private static final SerializableFactory INSTANCE = new SerializableFactory();

		public Collection<T> create() {
			// A TreeSet drops a value that COMPARATOR ranks equal to one already present.
			return Collections.synchronizedSet(new TreeSet<T>(GenericLocalDirectory.COMPARATOR));
		}

		@SuppressWarnings("unchecked")
		public static <TValue> Factory<Collection<TValue>> getInstance() {
			return (Factory<Collection<TValue>>) INSTANCE;
		}
	}
}
