package com.valdetec.util;

/**
 * Convert one object to another.
 */
public interface Converter<TSource, TDestination> {

    /**
     * Implementations report failure with the checked DataConversionException rather than
     * returning null.
     */
    TDestination convert(TSource source) throws DataConversionException;

}
