/*
 * One-way converter that formats a Date through NgmDateTimeUtil using the given Context. Null
 * input gives null, and restore throws UnsupportedOperationException.
 */
package com.valdetec.texter.activities.main.v2.converter;

import android.content.Context;

import com.valdetec.texter.util.NgmDateTimeUtil;
import com.valdetec.util.DataConversionException;

import java.util.Date;

public class TimestampConverter extends AbstractConverterAdapter<Date, String> {

    private final Context context;

    public TimestampConverter(Context context) {
        this.context = context;
    }

    @Override
    public String convert(Date data) throws DataConversionException {
        if (data == null) {
            return null;
        }

        return NgmDateTimeUtil.formatDate(context,  data);
    }

    @Override
    public Date restore(String object) throws DataConversionException {
        throw new UnsupportedOperationException("Restoring values not supported");
    }
}
