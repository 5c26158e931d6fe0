/*
 * Static helpers for cleaning, converting and displaying phone-number addresses, plus a few text
 * helpers: email checking, emoji detection, date divider labels and URL building. Most number
 * methods branch on Constants.ENABLE_INTERNATIONAL_NUMBER_FORMATTING. When it is on, they use
 * InternationalNumberUtil and libphonenumber with the region code from SessionSaver. When it is
 * off, they fall back to the '#'-template format routine and StringUtil cleaning. Addresses may
 * carry "ptn:/", "device:/" or "group:/" prefixes, which methods strip or carry through. Three
 * static LRU caches are shared by all callers.
 */
package com.valdetec.texter.util;

import android.content.Context;
import android.content.res.Resources;
import android.telephony.PhoneNumberUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.valdetec.texter.Constants;
import com.valdetec.texter.R;
import com.valdetec.util.InternationalNumberUtil;
import com.valdetec.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.map.LRUMap;

@SuppressWarnings({"WeakerAccess", "unused"})
public class TexterStringUtil {
    public static final String EMPTY_STRING = "";
    // Upper bound, inclusive, used by isValidLengthMobileNumber; it counts every character, not
    // only digits.
    public static final int MAX_MOBILE_NUMBER_DIGITS = 16;
    private static final String PLUS_MOBIFONE = "+84";
    private static final String PLUS = "+";
    private static final String NANP = "+1";
    // An optional "+84" followed by one or more digits and nothing else; sanitizeMobileNumber
    // returns input that matches it unchanged.
    private static final Pattern validMobileNumber = Pattern.compile("^(\\+84)?\\d+$");
    // Keyed by "number-regionCode", so a region change produces a new entry rather than reusing an
    // old result; LRUMap drops the least recently used entry past 2000.
    private static LRUMap formatForContactCache = new LRUMap(2000);
    private static LRUMap formatForSavingToCloudLRUMap = new LRUMap(2000);
    // Read and written only inside a synchronized block on this map in safeCleanMobileNumber.
    private static final LRUMap safeCleanMobileNumberCache = new LRUMap(500);

    // Case-insensitive prefix test. Two nulls give true and a null string gives false.
    public static boolean startsWith(final String string, final String prefix) {
        if (string == null && prefix == null) {
            return true;
        }
        if (string == null) {
            return false;
        }
        if (StringUtil.equalsIgnoreCase(string, prefix)) {
            return true;
        }
        return string.toLowerCase().startsWith(prefix.toLowerCase());
    }

    // True for "device:/" or "group:/" addresses unless they end in "/0"; for example "group:/42"
    // gives true and "group:/0" gives false.
    public static boolean isAddressZipgroup(final String address) {
        return address != null && (startsWith(address, "device:/") || startsWith(address, "group:/")) && !address.endsWith("/0");
    }

    // Removes a trailing "/segment" from a device address, then a "ptn:/" prefix, and then cleans
    // what is left.
    public static String safeCleanMobileNumberRemoveDevice(String address) {
        if (startsWith(address, "device:/")) {
            int i = address.lastIndexOf('/');

            // The slash in "device:/" sits at index 7, so only a later slash cuts anything;
            // "device:/123/4" becomes "device:/123", while "device:/123" stays whole.
            if (i > 7) {
                address = address.substring(0, i);
            }
        }

        if (address.startsWith("ptn:/")) {
            address = address.substring(5);
        }

        return safeCleanMobileNumber(address);
    }

    // With international formatting on, only numbers in the domestic format use the '#' template;
    // others are formatted with "ZZ", libphonenumber's unknown-region code.
    public static String formatForUnknown(String mobileNumber, String format) {
        if (Constants.ENABLE_INTERNATIONAL_NUMBER_FORMATTING) {
            // is the number a valdetec style domestic? (no +1)
            // if it is, format it with the domestic format
            // if it is not, leave it in it's e164 internationalized form (starting with +)
            if (InternationalNumberUtil.isValidValdetecDomesticNumberFormat(mobileNumber)) {
                return format(mobileNumber, format);
            } else {
                return InternationalNumberUtil.getFormattedNumberForContact(mobileNumber, "ZZ"); // TODO: verify this is the right value
            }
        } else {
            return format(mobileNumber, format);
        }
    }

    // Cached per raw number and current region; on a miss the number is internationalized and then
    // formatted for that region.
    public static String formatForContact(Context context, String mobileNumber, String format) {
        if (Constants.ENABLE_INTERNATIONAL_NUMBER_FORMATTING) {
            String session = SessionSaver.getInstance(context).getRegionCode();
            String key = mobileNumber + "-" + session;

            if (formatForContactCache.containsKey(key)) {
                return (String) formatForContactCache.get(key);
            }

            mobileNumber = InternationalNumberUtil.internationalizeValdetecDomesticNumber(mobileNumber);

            String result = InternationalNumberUtil.getFormattedNumberForContact(mobileNumber, session);

            formatForContactCache.put(key, result);

            return result;
        } else {
            return format(mobileNumber, format);
        }
    }

    // Unlike formatForContact, this path keeps no cache and does not internationalize the number
    // first.
    public static String formatForSelf(Context context, String mobileNumber, String format) {
        if (Constants.ENABLE_INTERNATIONAL_NUMBER_FORMATTING) {
            return InternationalNumberUtil.getFormattedNumberForUser(mobileNumber, SessionSaver.getInstance(context).getRegionCode());
        } else {
            return format(mobileNumber, format);
        }
    }

    // Splits on commas, converts each piece with convertDomesticAddressToE164Address and joins
    // them again; with the flag off the input is returned as is.
    public static String convertCommaDelimitedDomesticAddressToCommaDelimitedE164Address(Context context, String address) {
        if (Constants.ENABLE_INTERNATIONAL_NUMBER_FORMATTING) {
            if (!StringUtil.exists(address)) {
                return address;
            }

            Iterator<String> itr = new DefaultDelimitedParser(",").parse(address).iterator();
            String accumulator = EMPTY_STRING;

            while (itr.hasNext()) {
                String aux = itr.next();
                String converted = convertDomesticAddressToE164Address(context, aux);

                // Every piece gets a leading comma, so substring(1) drops only the first one;
                // "a,b" builds ",A,B" and returns "A,B".
                accumulator += "," + converted;
            }

            // remove first comma
            return accumulator.substring(1);
        } else {
            return address;
        }
    }

    // Same split-and-join as above, but it runs whatever the international flag is and converts
    // each piece with convertAddressToE164.
    public static String convertComaDelimitedAddressToE164(Context context, String address) {
        if (!StringUtil.exists(address)) {
            return address;
        }

        Iterator<String> itr = new DefaultDelimitedParser(",").parse(address).iterator();
        String accumulator = EMPTY_STRING;

        while (itr.hasNext()) {
            String aux = itr.next();
            String converted = convertAddressToE164(context, aux);

            accumulator += "," + converted;
        }

        return accumulator.substring(1);
    }

    // Uses Android's PhoneNumberUtils with the session region; null or empty input, and any number
    // it cannot format (null result), come back unchanged.
    public static String convertNumberToE164(Context context, String address) {
        String session = SessionSaver.getInstance(context).getRegionCode();

        if (StringUtil.isNullOrEmpty(address)) {
            return address;
        }

        String result = PhoneNumberUtils.formatNumberToE164(address, session);

        if (result == null) {
            return address;
        }

        return result;
    }

    // Only "ptn:/" addresses are converted and the prefix is kept; any other address is returned
    // as given, and a number that fails to convert keeps its original text, so "ptn:/abc" stays
    // "ptn:/abc".
    public static String convertAddressToE164(Context context, String address) {
        String session = SessionSaver.getInstance(context).getRegionCode();

        if (StringUtil.isNullOrEmpty(address)) {
            return address;
        }

        String prefix = EMPTY_STRING;

        if (address.startsWith("ptn:/")) {
            prefix = "ptn:/";

            address = address.substring(5);

            String result = PhoneNumberUtils.formatNumberToE164(address, session);

            if (result == null) {
                return prefix + address;
            }

            address = result;
        }

        return prefix + address;
    }

    public static String convertDomesticAddressToE164Address(Context context, String address) {
        String session = SessionSaver.getInstance(context).getRegionCode();

        return convertDomesticAddressToE164Address(address, session);
    }

    // The "ptn:/" prefix is set aside, and in a NANP region a domestic-format number gets "+1";
    // for example, with region "US", a domestic "ptn:/5551234567" becomes "ptn:/+15551234567".
    public static String convertDomesticAddressToE164Address(String address, String session) {
        if (Constants.ENABLE_INTERNATIONAL_NUMBER_FORMATTING) {
            if (StringUtil.isNullOrEmpty(address)) {
                return address;
            }

            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            boolean isNANPCountry = util.isNANPACountry(session);

            String prefix = EMPTY_STRING;

            if (address.startsWith("ptn:/")) {
                prefix = "ptn:/";

                address = address.substring(5);
            }

            if (isNANPCountry) {
                // in NANP regions a domestic-format address gets the NANP prefix
                if (InternationalNumberUtil.isValidValdetecDomesticNumberFormat(address)) {
                    address = NANP + address;
                }
            }

            return prefix + address;
        } else {
            return address;
        }
    }

    // Cached per raw input and region. The input is cleaned (device suffix and "ptn:/" removed),
    // internationalized and then converted to E.164. On NumberParseException the cleaned number is
    // cached and returned; on IllegalArgumentException it is returned without caching, so a later
    // call tries again.
    public static String formatForSavingToCloud(Context context, String mobileNumber) {
        final String session = SessionSaver.getInstance(context).getRegionCode();
        String key = mobileNumber + "-" + session;
        if (formatForSavingToCloudLRUMap.containsKey(key)) {
            return (String) formatForSavingToCloudLRUMap.get(key);
        }
        String cleaned = safeCleanMobileNumberRemoveDevice(mobileNumber);
        cleaned = InternationalNumberUtil.internationalizeValdetecDomesticNumber(cleaned);
        String formatted;
        try {
            formatted = InternationalNumberUtil.getE164Number(cleaned, session);
            formatForSavingToCloudLRUMap.put(key, formatted);
        } catch (NumberParseException e) {
            formatted = cleaned;
            formatForSavingToCloudLRUMap.put(key, cleaned);
        } catch (IllegalArgumentException ignored) {
            return cleaned;
        }
        return formatted;
    }

    /**
     * Given an arbitrary phone number and a placeholder-filled format string, fill out the
     * placeholders ('#') with the digits of the cleaned number and return the result.
     * If the digit count doesn't match the placeholders, the number is returned unchanged.
     */
    @SuppressWarnings("UnnecessaryBoxing")
    private static String format(String phoneNumber, String format) {
        int poundCounter = 0;
        // A null or empty number or format returns the number unchanged.
        boolean isSimpleFormatting = (phoneNumber != null && phoneNumber.length() >= 1 && format != null && format.length() >= 1);

        if (!isSimpleFormatting) {
            return phoneNumber;
        }

        // count the number of "placehold"-able characters
        for (int i = 0; i < format.length(); i++) {
            if (format.charAt(i) == '#') {
                poundCounter++;
            }
        }

        // The '#' count is compared with the cleaned length. With international formatting on,
        // "555.123.4567" cleans to "5551234567", which fits the ten '#' in "(###) ###-####" and
        // gives "(555) 123-4567".
        String cleaned = safeCleanMobileNumber(phoneNumber);

        if (poundCounter != cleaned.length()) { // if it doesnt match the format, throw it back
            return phoneNumber;
        }

        List<Character> charList = new ArrayList<Character>();

        char[] formattedPhoneNumber = new char[format.length()];
        int mobileCounter = 0;

        // The output is as long as the format; each '#' takes the next digit in order, and every
        // other character is copied literally.
        for (int i = 0; i < format.length(); i++) {
            if (format.charAt(i) == '#') {
                charList.add(Character.valueOf(cleaned.charAt(mobileCounter)));
                formattedPhoneNumber[i] = cleaned.charAt(mobileCounter);
                mobileCounter++;
            } else {
                charList.add(Character.valueOf(format.charAt(i)));
                formattedPhoneNumber[i] = format.charAt(i);
            }
        }

        return new String(formattedPhoneNumber);
    }

    /**
     * trying to strip out all non-dialable characters (in the traditional sense of the term)
     *
     * @param num the number to "scrub"
     * @return the cleaned number
     */
    public static String safeCleanMobileNumber(String num) {
        // With international formatting on this delegates to sanitizeMobileNumber and keeps no
        // cache; otherwise results are memoized.
        if (Constants.ENABLE_INTERNATIONAL_NUMBER_FORMATTING) {
            return sanitizeMobileNumber(num);
        } else {
            // The lock covers both the check and the put. LRUMap.get also reorders entries, so
            // even reads change the map.
            synchronized (safeCleanMobileNumberCache) {
                String result;

                if (safeCleanMobileNumberCache.containsKey(num)) {
                    result = (String) safeCleanMobileNumberCache.get(num);
                } else {
                    result = StringUtil.safeCleanMobileNumber(num, false);
                    safeCleanMobileNumberCache.put(num, result);
                }

                return result;
            }
        }
    }

    // Null or empty input gives "", and input that already matches validMobileNumber passes
    // through. Otherwise only digits are kept after a recognised prefix: "+84 90-12" becomes
    // "+849012", because only the '+' is skipped and 8 and 4 are copied as digits. "+1 (555) 12"
    // becomes "+155512".
    public static String sanitizeMobileNumber(String num) {
        if (StringUtil.isNullOrEmpty(num)) {
            return EMPTY_STRING;
        }
        // Matcher is not thread safe.
        Matcher matcher = validMobileNumber.matcher(num);

        // With ^ and $ and no MULTILINE flag, find() succeeds only when the whole string matches.
        if (matcher.find()) {
            return num;
        }

        StringBuilder sb = new StringBuilder();
        int startCount = 0;

        if (num.startsWith(PLUS_MOBIFONE)) {
            sb.append(PLUS);
            startCount = 1;
        } else if (num.startsWith(NANP)) {
            sb.append(NANP);
            startCount = 2;
        }

        for (int i = startCount; i < num.length(); i++) {
            char c = num.charAt(i);

            // Index 0 is reached only when no prefix matched, so a leading '+' of any other
            // country code survives; "+44 20 7" becomes "+44207".
            if (i == 0 && (c == '+' || (c >= '0' && c <= '9'))) {
                sb.append(c);
            } else if (c >= '0' && c <= '9') {
                sb.append(c);
            }
        }

        return sb.toString();
    }

    /**
     * limited mobile validation (on the mobile level)
     *
     * @param num the number to check
     * @return yes or no
     */
    public static boolean isValidLengthMobileNumber(String num) {
        if (StringUtil.isNullOrEmpty(num)) {
            return false;
        }

        int length = num.length();

        return !(length < 3 || length > MAX_MOBILE_NUMBER_DIGITS);
    }

    // Splits on ';' or ',' and trims each piece. The result always has at least one element, and
    // empty pieces are kept: "a, b;" gives ["a", "b", ""].
    public static List<String> splitMobileNumbers(String s) {
        List<String> result = new ArrayList<String>();
        int lastPos = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == ';' || s.charAt(i) == ',') {
                String ss = s.substring(lastPos, i);
                result.add(ss.trim());
                lastPos = i + 1;
            }
        }
        result.add(s.substring(lastPos).trim());
        return result;
    }

    public static boolean isValidEmail(String email) {
        Pattern pattern = Pattern.compile("^[\\w\\-]+(\\.[\\w\\-]+)*@([A-Za-z0-9-]+\\.)+[A-Za-z]{2,4}$");
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    // Strips "ptn:/", '+', spaces and parentheses, then drops one leading '1'. The rest must be
    // exactly 10 characters that tryParseLong accepts, else "" is returned; "+1 (555) 123 4567"
    // gives "(555) 123-4567". Dashes are not stripped, so "555-123-4567" gives "".
    public static String beautifyPhoneNumber(String str) {
        str = str.replace("ptn:/", "");
        str = str.replace("+", "");
        str = str.replace(" ", "");
        str = str.replace("(", "");
        str = str.replace(")", "");

        if (str.startsWith("1")) {
            str = str.substring(1);
        }
        if (str.length() != 10) {
            return "";
        }
        if (!ValdetecTexterUtil.tryParseLong(str)) {
            return "";
        }
        return "(" + str.substring(0, 3) + ") " + str.substring(3, 6) + "-" + str.substring(6, 10);
    }

    public static int convertPhoneNumToInt(String num) {
        num = num.replace("ptn:/", "");
        num = num.replace("+", "");
        num = num.replace(" ", "");
        num = num.replace("(", "");
        num = num.replace(")", "");
        // After the same stripping, the first two characters are dropped and the rest is parsed;
        // "ptn:/+15551234" becomes "551234". A remainder that is not numeric or is too large for
        // int makes Integer.parseInt throw.
        num = num.substring(2);
        return Integer.parseInt(num);
    }

    public static String getRegistrationUrl(Resources r, String mobileNumber) {
        String cleaned = safeCleanMobileNumber(mobileNumber);
        // A non-empty cleaned number replaces "#MOBILE_NUMBER#" in the complex URL; otherwise the
        // plain URL resource is used.
        if (StringUtil.exists(cleaned)) {
            return r.getString(R.string.complex_registration_url).replaceAll("#MOBILE_NUMBER#", cleaned);
        } else {
            return r.getString(R.string.registration_url);
        }
    }

    public static String getForgotPasswordUrl(Resources r, String mobileNumber) {
        String cleaned = TexterStringUtil.safeCleanMobileNumber(mobileNumber);
        if (StringUtil.exists(cleaned)) {
            return r.getString(R.string.complex_forgot_password_url).replaceAll("#MOBILE_NUMBER#", cleaned);
        } else {
            return r.getString(R.string.forgot_password_url);
        }
    }

    public static boolean isEmoji(String message, int index) {
        // A match needs a character after index, so the last character always gives false.
        if(index >= message.length() - 1) {
            return false;
        }

        char first = message.charAt(index);
        // surrogate pair
        if (0xd800 <= first && first <= 0xdbff) {
            // Joins a high and low surrogate into a code point: U+1F600 is 0xD83D 0xDE00, and
            // 0x3D*0x400 + 0x200 + 0x10000 = 0x1F600, which falls inside 0x1D000 to 0x1F77F.
            int uc = ((first - 0xd800) * 0x400) + (message.charAt(index + 1) - 0xdc00) + 0x10000;
            if (0x1d000 <= uc && uc <= 0x1f77f) {
                return true;
            }
        } else if ('0' <= first && first <= '9') {
           // A digit followed by U+20E3 (combining enclosing keycap) counts as one emoji.
           char next = message.charAt(index + 1);
            if (next == '\u20e3') {
                return true;
            }
        } else {
            // not surrogate
            if (('\u2100' <= first && first <= '\u27ff')) {
                return true;
            } else if ('\u2b05' <= first && first <= '\u2b07') {
                return true;
            } else if ('\u2934' <= first && first <= '\u2935') {
                return true;
            } else if ('\u3297' <= first && first <= '\u3299') {
                return true;
            } else if (first == '\u00a9' || first == '\u00ae' || first == '\u303d' || first == '\u3030'
                    || first == '\u2b55' || first == '\u2b1c' || first == '\u2b1b'
                    || first == '\u2b50') {
                return true;
            }
        }
        return false;
    }

    public static boolean isMultipleRecipientAddress(String address) {
        // Unlike isAddressZipgroup, these prefix checks are case-sensitive, and "/0" device or
        // group addresses still count.
        return address != null && (address.contains(",") || address.startsWith("group:/") || address.startsWith("device:/"));
    }

    /**
     * generate's the divided with the date/time
     * <p/>
     * TODO: format the text per locale
     */
    public static String getDividerText(Context context, Date date) {
        // Compares day-of-year and year in the default time zone. Yesterday comes from its own
        // Calendar, so a date of Dec 31 still matches when today is Jan 1.
        if (context == null) {
            return "";
        }
        Calendar calendar = Calendar.getInstance();
        final int todayDay = calendar.get(Calendar.DAY_OF_YEAR);
        final int todayYear = calendar.get(Calendar.YEAR);
        // From here on, calendar holds the given date, which is why DAY_OF_MONTH below is that
        // date's day.
        calendar.setTime(date);
        final int dateDay = calendar.get(Calendar.DAY_OF_YEAR);
        final int dateYear = calendar.get(Calendar.YEAR);
        if (dateDay == todayDay && dateYear == todayYear) {
            return context.getString(R.string.today);
        }
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (dateDay == yesterday.get(Calendar.DAY_OF_YEAR) && dateYear == yesterday.get(Calendar.YEAR)) {
            return context.getString(R.string.yesterday);
        }
        if (todayYear == dateYear) {
            // The same year gives, for example, "Tuesday, March 3rd"; another year gives "March 3,
            // 2019" with no suffix. Both use the default locale.
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // Monday, Tuesday, etc. plus month plus day with ordinal
            return new SimpleDateFormat("EEEE, MMMM d").format(date) + getOrdinalSuffixFor(day);
        } else {
            return new SimpleDateFormat("MMMM d, yyyy").format(date);
        }
    }

    /**
     * create an ordinal postfix for the date
     * <p/>
     * TODO: format the postfix per locale
     */
    public static String getOrdinalSuffixFor(int date) {
        // 11, 12 and 13 fall to the default and give "th", while 21 gives "st" and 22 gives "nd".
        switch (date) {
            case 1:
            case 21:
            case 31:
                return "st";

            case 2:
            case 22:
                return "nd";

            case 3:
            case 23:
                return "rd";

            default:
                return "th";
        }
    }
}
