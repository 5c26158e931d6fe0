package com.valdetec.util;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.util.regex.Pattern;

/**
 * Phone number formatting with libphonenumber. A "domestic" number is the 10-digit North American
 * form without country code, e.g. "2065551234".
 */
public class InternationalNumberUtil {

    private static final Pattern DOMESTIC_NUMBER = Pattern.compile("^\\d{10}$");
    private static final String NANP = "+1";

    public static boolean isValidValdetecDomesticNumberFormat(String number) {
        return number != null && DOMESTIC_NUMBER.matcher(number).matches();
    }

    /**
     * "2065551234" gives "+12065551234"; anything else is returned unchanged.
     */
    public static String internationalizeValdetecDomesticNumber(String number) {
        return isValidValdetecDomesticNumberFormat(number) ? NANP + number : number;
    }

    /**
     * National format for a number of the given region, international format otherwise. A number
     * that does not parse is returned unchanged.
     */
    public static String getFormattedNumberForContact(String number, String region) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            PhoneNumber phoneNumber = util.parse(number, region);
            boolean sameRegion = region != null && region.equalsIgnoreCase(util.getRegionCodeForNumber(phoneNumber));
            return util.format(phoneNumber, sameRegion ? PhoneNumberFormat.NATIONAL : PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException e) {
            return number;
        }
    }

    /**
     * The user's own number, formatted by the same rule as a contact's.
     */
    public static String getFormattedNumberForUser(String number, String region) {
        return getFormattedNumberForContact(number, region);
    }

    public static String getE164Number(String number, String region) throws NumberParseException {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        return util.format(util.parse(number, region), PhoneNumberFormat.E164);
    }
}
