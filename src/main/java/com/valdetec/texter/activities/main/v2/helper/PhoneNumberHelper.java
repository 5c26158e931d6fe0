/*
 * Converts raw phone input into a storage form, a display form, or a "ptn:/" address, using the
 * region code fixed at construction. The storage and display paths first clean the input with
 * TexterStringUtil and return null when nothing is left. getAddress works on the raw input, first
 * as a full number and then as a digits-only short code.
 */
package com.valdetec.texter.activities.main.v2.helper;

import com.valdetec.texter.util.TexterStringUtil;
import com.valdetec.util.StringUtil;
import com.valdetec.util.phone.PhoneNumberUtil;

public class PhoneNumberHelper {

    private final String regionCode;

    public PhoneNumberHelper(String regionCode) {
        this.regionCode = regionCode;
    }

    /**
     * Returns null when cleaning leaves an empty or null string; otherwise returns the library's
     * storage form for this region.
     */
    public String getStoragePhoneNumber(String input) {
        String basePhoneNumber = TexterStringUtil.safeCleanMobileNumberRemoveDevice(input);
        if (StringUtil.isNullOrEmpty(basePhoneNumber)) {
            return null;
        }
        return PhoneNumberUtil.optPhoneNumberForStorage(basePhoneNumber, regionCode);
    }

    public String getDisplayPhoneNumber(String input) {
        String basePhoneNumber = TexterStringUtil.safeCleanMobileNumberRemoveDevice(input);
        if(StringUtil.isNullOrEmpty(basePhoneNumber)) {
            return null;
        }
        return PhoneNumberUtil.optPhoneNumberForDisplay(basePhoneNumber, regionCode);
    }

    /**
     * Unlike the other two methods, the input is not cleaned first, and null is returned for empty
     * input before any parsing.
     */
    public String getAddress(String input) {

        if (StringUtil.isNullOrEmpty(input)) {
            return null;
        }

        // Try it as a full phone number first.
        String storagePhoneNumber = PhoneNumberUtil.optPhoneNumberForStorage(input, this.regionCode);
        if (!StringUtil.isNullOrEmpty(storagePhoneNumber)) {
            // The "ptn:/" prefix is added before conversion, so the converter receives an address
            // rather than a bare number.
            String basePhoneNumber = TexterStringUtil.convertDomesticAddressToE164Address("ptn:/" + storagePhoneNumber, regionCode);
            return basePhoneNumber;
        }

        // It's probably a short code, extract the digits
        String shortCode = com.google.i18n.phonenumbers.PhoneNumberUtil.normalizeDigitsOnly(input);
        if (StringUtil.isNullOrEmpty(shortCode)) {
            return null;
        }

        // Short codes longer than 9 digits are rejected.
        if (shortCode.length() > 9) {
            // For example, "72786" passes on, but ten digits such as "1234567890" yield null.
            return null;
        }

        String shortCodeWithAddress = "ptn:/" + shortCode;
        String shortCodeAddress = TexterStringUtil.convertDomesticAddressToE164Address(shortCodeWithAddress, this.regionCode);
        return shortCodeAddress;
    }
}
