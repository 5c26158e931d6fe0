/*
 * Base for converters that turn a message address string into a phone-number form for a fixed
 * region code. Both helpers first clean the address, then ask PhoneNumberUtil to format it for
 * storage or for display. When formatting yields a blank result, they fall back to the cleaned
 * number. Restoring is not supported, and each subclass supplies its own handling of
 * comma-separated addresses through convertMulti.
 */
package com.valdetec.texter.activities.main.v2.converter;

import com.valdetec.texter.util.TexterStringUtil;
import com.valdetec.util.DataConversionException;
import com.valdetec.util.phone.PhoneNumberUtil;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractAddressBasedConverter extends AbstractConverterAdapter<String, String> {

    private final String regionCode;

    public AbstractAddressBasedConverter(String regionCode) {
        this.regionCode = regionCode;
    }

    /**
     * Returns null only when the cleaned address is blank. A number the formatter cannot handle
     * comes back in its cleaned form rather than as null.
     */
    protected String getStoragePhoneNumber(String address) {
        String cleanMobileNumber = TexterStringUtil.safeCleanMobileNumberRemoveDevice(address);

        if (StringUtils.isBlank(cleanMobileNumber)) {
            return null;
        }

        String rv = PhoneNumberUtil.optPhoneNumberForStorage(cleanMobileNumber, regionCode);

        if (StringUtils.isBlank(rv)) {
            return cleanMobileNumber;
        }

        return rv;
    }

    /**
     * Uses the same cleaning and fallback as getStoragePhoneNumber, but applies display formatting
     * instead of storage formatting.
     */
    protected String getDisplayPhoneNumber(String address) {
        String cleanMobileNumber = TexterStringUtil.safeCleanMobileNumberRemoveDevice(address);

        if (StringUtils.isBlank(cleanMobileNumber)) {
            return null;
        }

        String rv = PhoneNumberUtil.optPhoneNumberForDisplay(cleanMobileNumber, regionCode);

        if (StringUtils.isBlank(rv)) {
            return cleanMobileNumber;
        }

        return rv;
    }

    @Override
    public String restore(String object) throws DataConversionException {
        throw new UnsupportedOperationException("Restoring number to address Not supported");
    }

    public String getRegionCode() {
        return regionCode;
    }

    /**
     * Implemented by subclasses for an address that holds several comma-separated recipients.
     */
    protected abstract String convertMulti(String address);
}
