/*
 * Turns message addresses into display-formatted phone numbers for a region and caches
 * single-address results in a 1000-entry LruCache. Blank, group and device addresses yield null.
 * Comma-separated addresses bypass the cache; each recipient is formatted separately and the
 * results are joined with ", ".
 */
package com.valdetec.texter.activities.main.v2.converter;

import androidx.collection.LruCache;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valdetec.texter.util.DefaultDelimitedParser;
import com.valdetec.util.DataConversionException;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class PhoneNumberConverter extends AbstractAddressBasedConverter {

    private final DefaultDelimitedParser delimitedParser = new DefaultDelimitedParser(",");
    private final LruCache<String, String> phoneNumberCache;
    private final Object cacheLock = new Object();

    public PhoneNumberConverter(String regionCode) {
        super(regionCode);

        // create returns either the formatted number or the address itself, never null, so every
        // single address that is looked up gets stored.
        this.phoneNumberCache = new LruCache<String, String>(1000) {
            @Override
            protected String create(String address) {

                // Holds a single lock so that concurrent cache misses format their numbers one at
                // a time.
                synchronized (cacheLock) {
                    String displayNumber = getFormattedPhoneNumber(address);

                    return StringUtils.isNotBlank(displayNumber) ? displayNumber : address;
                }
            }
        };
    }

    @Override
    public String convert(String address) throws DataConversionException {
        if (StringUtils.isBlank(address)) {
            return null;
        }

        // return early in case of group text
        if (address.startsWith("group:/")) {
            return null;
        }

        // return early in case of device address
        if (address.startsWith("device:/")) {
            return null;
        }

        // Multi-recipient strings are reformatted on every call and never cached.
        if (address.contains(",")) {
            return convertMulti(address);
        }

        return phoneNumberCache.get(address);
    }

    @Override
    protected String convertMulti(String address) {
        List<String> addressStrings = delimitedParser.parse(address);

        if (addressStrings == null || addressStrings.isEmpty()) {
            return null;
        }

        StringBuilder buffer = new StringBuilder();

        String displayNumber = null;

        // A recipient whose formatting fails or comes back blank falls back to its raw address, so
        // one bad entry does not drop the others.
        for (String destinationAddress : addressStrings) {
            try {
                displayNumber = getDisplayPhoneNumber(destinationAddress);

                if (StringUtils.isBlank(displayNumber)) {
                    displayNumber = destinationAddress;
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().log(String.format("==X Failed to get Display phone number for address [%s]", destinationAddress));
                FirebaseCrashlytics.getInstance().recordException(e);
                displayNumber = destinationAddress;
            }

            if (displayNumber != null) {
                buffer.append(displayNumber);
                buffer.append(", ");
            }
        }

        // Removes the trailing ", ": "a" and "b" build "a, b, " and yield "a, b".
        String result = (buffer.length() > 2) ? buffer.substring(0, buffer.length() - 2) : null;
        return result;
    }

    /**
     * Called from the cache's create. Because convert sends comma-separated input to convertMulti
     * first, this normally takes the single-number branch.
     */
    private String getFormattedPhoneNumber(String address) {
        return address.contains(",") ? convertMulti(address) : getDisplayPhoneNumber(address);
    }
}
