package com.valdetec.util;

/**
 * I am nested exception for error during data conversion
 */
public class DataConversionException extends Exception {

    /**
     * This is a checked exception, so callers of Converter.convert must catch or declare it.
     */
    public DataConversionException(String message) {
        super(message);
    }

    public DataConversionException(String message, Exception ex) {
        super(message, ex);
    }

    public DataConversionException(Exception ex) {
        super(ex);
    }


}
