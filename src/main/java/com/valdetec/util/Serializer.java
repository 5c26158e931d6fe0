package com.valdetec.util;

/**
 * Generic conversion from a source object into a serialized representation.
 */
public interface Serializer<TSource, TDestination> {

    /**
     * Construct a new TDestination from a TSource.
     *
     * @param source the object to serialize
     * @return the serialized version of this object
     */
    TDestination serialize(TSource source);

}
