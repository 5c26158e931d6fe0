/*
 * Contract for splitting a value on a delimiter and detecting the delimiter.
 */
package com.valdetec.texter.util;

import java.util.List;

public interface DelimitedParser {

    List<String> parse(String value);

    boolean contains(String value);
}
