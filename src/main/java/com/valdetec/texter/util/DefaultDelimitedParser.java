/*
 * Splits strings on a literal delimiter into lists, quoting it so regex characters in the
 * delimiter have no special meaning.
 */
package com.valdetec.texter.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

public class DefaultDelimitedParser implements DelimitedParser {

    public String delimiter;

    public DefaultDelimitedParser(String delimiter) {
        this.delimiter = delimiter;
    }

    /**
     * Null gives an empty list and text without the delimiter a one-element list; one leading
     * delimiter is dropped and String.split discards trailing empty pieces, so with "," the input
     * ",a,,b," gives [a, "", b].
     */
    @Override
    public ArrayList<String> parse(String string) {
        if (string == null) {
            return new ArrayList<String>();
        }

        if (!string.contains(delimiter)) {
            String[] array = new String[1];
            array[0] = string;
            return new ArrayList<String>(Arrays.asList(array));
        }

        if (string.startsWith(delimiter)) {
            string = string.substring(delimiter.length());
        }

        String[] array = string.split(Pattern.quote(delimiter));
        if (array == null) {
            return null;
        }

        return new ArrayList<String>(Arrays.asList(array));

    }

    @Override
    public boolean contains(String string) {
        return string.contains(delimiter);
    }
}
