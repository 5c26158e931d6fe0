package com.valdetec.util;

import com.google.i18n.phonenumbers.NumberParseException;

/**
 *
 * @param <T> type of phoneNumber
 * @param <S> type of regionCode
 * @param <R> type of normalized phoneNumber
 */
public interface Normalizer<T, S, R> {

    /**
     * Input that libphonenumber cannot parse reaches the caller as NumberParseException.
     */
    R normalize(final T phoneNumber, final S regionCode) throws NumberParseException;
}
