package com.valdetec.util.phone;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * Phone number parsing and formatting over libphonenumber. Numbers of the region's own NANP
 * country are stored in the domestic form, ten digits without "+1"; all others in E.164. The get
 * methods throw FallbackParserException for a number that is not a possible one; the opt methods
 * return null instead, except optE164PhoneNumber, which returns its input.
 */
public class PhoneNumberUtil {

    private static final com.google.i18n.phonenumbers.PhoneNumberUtil UTIL = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();

    private static Phonenumber.PhoneNumber parse(String number, String regionCode) throws FallbackParserException {
        try {
            Phonenumber.PhoneNumber phoneNumber = UTIL.parse(number, regionCode);
            if (!UTIL.isPossibleNumber(phoneNumber)) {
                throw new FallbackParserException("Not a possible phone number: " + number, null);
            }
            return phoneNumber;
        } catch (NumberParseException e) {
            throw new FallbackParserException("Can't parse phone number: " + number, e);
        }
    }

    private static boolean isDomestic(Phonenumber.PhoneNumber phoneNumber, String regionCode) {
        return UTIL.isNANPACountry(regionCode) && phoneNumber.getCountryCode() == UTIL.getCountryCodeForRegion(regionCode);
    }

    public static boolean isValidPhoneNumber(String number, String regionCode) {
        try {
            return UTIL.isValidNumber(UTIL.parse(number, regionCode));
        } catch (NumberParseException e) {
            return false;
        }
    }

    /**
     * National format for a number of the region's country, international format otherwise, e.g.
     * "(206) 555-0100" for a US number in "US".
     */
    public static String getPhoneNumberForDisplay(String number, String regionCode) throws FallbackParserException {
        Phonenumber.PhoneNumber phoneNumber = parse(number, regionCode);
        boolean national = phoneNumber.getCountryCode() == UTIL.getCountryCodeForRegion(regionCode);
        return UTIL.format(phoneNumber, national
                ? com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.NATIONAL
                : com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }

    public static String optPhoneNumberForDisplay(String number, String regionCode) {
        try {
            return getPhoneNumberForDisplay(number, regionCode);
        } catch (FallbackParserException e) {
            return null;
        }
    }

    public static String optPhoneNumberForStorage(String number, String regionCode) {
        try {
            Phonenumber.PhoneNumber phoneNumber = parse(number, regionCode);
            if (isDomestic(phoneNumber, regionCode)) {
                return UTIL.getNationalSignificantNumber(phoneNumber);
            }
            return UTIL.format(phoneNumber, com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (FallbackParserException e) {
            return null;
        }
    }

    public static String getE164PhoneNumber(String number, String regionCode) throws FallbackParserException {
        return UTIL.format(parse(number, regionCode), com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    /**
     * The E.164 form of a valid number; anything else is returned as given.
     */
    public static String optE164PhoneNumber(String number, String regionCode) {
        try {
            Phonenumber.PhoneNumber phoneNumber = UTIL.parse(number, regionCode);
            if (UTIL.isValidNumber(phoneNumber)) {
                return UTIL.format(phoneNumber, com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.E164);
            }
        } catch (NumberParseException e) {
            // not a phone number: kept as given
        }
        return number;
    }

    /**
     * The national format, e.g. "(206) 555-0100".
     */
    public static String getNationalPhoneNumber(String number, String regionCode) throws FallbackParserException {
        return UTIL.format(parse(number, regionCode), com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
    }

    /**
     * The region the number belongs to, e.g. "CA" for "+1 604 555 0100"; regionCode when the
     * number can't be parsed.
     */
    public static String getRegionCode(String number, String regionCode) {
        try {
            String numberRegion = UTIL.getRegionCodeForNumber(UTIL.parse(number, regionCode));
            return numberRegion != null ? numberRegion : regionCode;
        } catch (NumberParseException e) {
            return regionCode;
        }
    }
}
