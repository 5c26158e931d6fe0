package com.valdetec.util;

import java.util.Collection;

public class StringUtil {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean exists(String value) {
        return !isNullOrEmpty(value);
    }

    /**
     * Null-safe: two nulls are equal.
     */
    public static boolean equals(String lhs, String rhs) {
        return lhs == null ? rhs == null : lhs.equals(rhs);
    }

    public static boolean equalsIgnoreCase(String lhs, String rhs) {
        return lhs == null ? rhs == null : lhs.equalsIgnoreCase(rhs);
    }

    /**
     * Concatenates the parts; null parts are skipped.
     */
    public static String join(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part != null) {
                builder.append(part);
            }
        }
        return builder.toString();
    }

    /**
     * The items with the separator between them, e.g. join(",", [a, b]) gives "a,b".
     */
    public static String join(String separator, Collection<String> items) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (String item : items) {
            if (!first) {
                builder.append(separator);
            }
            first = false;
            builder.append(item);
        }
        return builder.toString();
    }

    /**
     * Keeps only the digits, plus a leading "+" when keepPlus is set: "+1 (206) 555-1234" gives
     * "12065551234", or "+12065551234" with keepPlus. Null gives "".
     */
    public static String safeCleanMobileNumber(String number, boolean keepPlus) {
        if (isNullOrEmpty(number)) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        if (keepPlus && number.trim().startsWith("+")) {
            builder.append('+');
        }
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (c >= '0' && c <= '9') {
                builder.append(c);
            }
        }
        return builder.toString();
    }
}
