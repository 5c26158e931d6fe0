/*
 * Converts between a comma-separated destination string and a list of addresses. It splits with a
 * comma parser and joins with commas. An empty result in either direction becomes null.
 */
package com.valdetec.texter.activities.main.v2.converter;

import com.valdetec.texter.util.DefaultDelimitedParser;
import com.valdetec.util.CollectionUtil;
import com.valdetec.util.DataConversionException;

import java.util.ArrayList;
import java.util.List;

public class AddressListConverter extends AbstractConverterAdapter<String, List<String>> {
    private final DefaultDelimitedParser delimitedParser;

    public AddressListConverter() {
        delimitedParser = new DefaultDelimitedParser(",");
    }

    @Override
    public List<String> convert(String destination) throws DataConversionException {
        // An empty parse result is turned into null below, so callers never receive an empty list.
        ArrayList<String> addressStrings = delimitedParser.parse(destination);

        if (CollectionUtil.isNullOrEmpty(addressStrings)) {
            return null;
        }

        return addressStrings;
    }

    @Override
    public String restore(List<String> object) throws DataConversionException {
        if (CollectionUtil.isNullOrEmpty(object)) return null;

        String result;

        StringBuilder buffer = new StringBuilder();

        for (String address : object) {
            buffer.append(address);
            buffer.append(",");
        }

        // Strips the trailing comma added by the loop: ["a","b"] builds "a,b," and yields "a,b".
        // If the only comma sits at index 0, as with a single empty address, the result is null.
        int end = buffer.lastIndexOf(",");

        result = end > 0 ? buffer.substring(0, end) : null;

        return result;
    }
}
