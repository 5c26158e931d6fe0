package com.valdetec.util;

/**
 * Generic conversion from a source representation into a destination object.
 */
public interface Parser<TSource, TDestination> {

    /**
     * Construct a new TDestination from a TSource.
     *
     * @param input input
     * @return the parsed result
     * @throws Exception if the input cannot be parsed
     */
    TDestination parse(TSource input) throws Exception;

}
