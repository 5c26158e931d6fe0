package com.valdetec.util;

import java.util.Iterator;

/**
 * An iterator that can be <code>rewind</code>ed to its beginning.
 *
 * This iterator is lacking the ability to "restore" from a previous point.
 * It's only capable of starting fresh again.
 *
 */
public interface ReusableIterator<E> extends Iterator<E> {

    /**
     * Return the iterator to the beginning.
     */
	void rewind();

}
