package com.valdetec.concurrency;

import com.valdetec.util.Converter;
import com.valdetec.util.DataConversionException;

/**
 * You can convert back and forth from TSource to TUnderlying using me, however the TUnderlying type might mutate and
 * affect the object that came out of it.
 *
 * So be aware of that.
 */
public interface RestorableConverter<TSource, TUnderlying> extends Converter<TSource, TUnderlying> {

    /**
     * The inverse of convert: rebuilds a TSource from its underlying form, throwing
     * DataConversionException when that fails.
     */
    TSource restore(TUnderlying underlying) throws DataConversionException;
}
