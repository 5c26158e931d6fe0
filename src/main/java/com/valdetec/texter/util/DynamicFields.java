/*
 * Defines bracketed merge tokens such as "[First Name]" and finds them in text through two lazily
 * compiled regex patterns held in static fields. patternAllDF matches all 21 tokens, while
 * patternCommonDF leaves out the seven "My" tokens. Before either pattern is compiled,
 * updateDynamicFieldNames rewrites the two custom-field tokens from customization names fetched
 * through MobileSdkHelperKt. clear() discards both patterns so the next match rebuilds them with
 * the custom names current at that time.
 */
package com.valdetec.texter.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DynamicFields {
    /**
     * In getDynamicFieldNames, positions 12 and 13 hold the two custom tokens and positions 14 to
     * 20 the seven My tokens; read as end-exclusive bounds, these pairs select exactly those runs.
     */
    public static final int INDEX_CUSTOM_FIELD_FROM = 12;
    public static final int INDEX_CUSTOM_FIELD_TO = 14;
    public static final int INDEX_MY_FROM = 14;
    public static final int INDEX_MY_TO = 21;

    public static final String FIRST_NAME = "[First Name]";
    public static final String LAST_NAME = "[Last Name]";
    public static final String NAME = "[Name]";
    public static final String COMPANY = "[Company]";
    public static final String JOB_TITLE = "[Job Title]";
    public static final String EMAIL = "[Email]";
    public static final String ADDRESS_LINE_1 = "[Address Line 1]";
    public static final String ADDRESS_LINE_2 = "[Address Line 2]";
    public static final String CITY = "[City]";
    public static final String STATE = "[State]";
    public static final String POSTAL_CODE = "[Postal Code]";
    public static final String COUNTRY = "[Country]";
    /**
     * Not final: updateDynamicFieldNames replaces these two with the bracketed custom names.
     */
    public static String CUSTOM_FIELD_1 = "[Custom Field 1]";
    public static String CUSTOM_FIELD_2 = "[Custom Field 2]";
    public static final String MY_FIRST_NAME = "[My First Name]";
    public static final String MY_LAST_NAME = "[My Last Name]";
    public static final String MY_NAME = "[My Name]";
    public static final String MY_EMAIL = "[My Email]";
    public static final String MY_JOB_TITLE = "[My Job Title]";
    public static final String MY_LINE = "[My Line]";
    public static final String MY_PHONE_NUMBER = "[My Phone Number]";

    /**
     * Built lazily on first use and reset by clear; patternAllDF covers all 21 tokens, and
     * patternCommonDF covers all but the seven My tokens.
     */
    public static Pattern patternAllDF;
    public static Pattern patternCommonDF;

    public static boolean hasDynamicField(String str) {
        if (str == null) return false;

        Matcher mchr = getDynamicFieldsMatcher(str);
        return mchr.find();
    }

    public static boolean hasCommonDynamicField(String str) {
        if (str == null) return false;

        Matcher mchr = getCommonDynamicFieldsMatcher(str);
        return mchr.find();
    }

    /**
     * Counts non-overlapping matches; "Hi [First Name], [First Name]" gives 2, and null gives 0.
     */
    public static int getDynamicFieldsCount(String str) {
        if (str == null) return 0;

        int count = 0;
        Matcher mchr = getDynamicFieldsMatcher(str);
        while (mchr.find()) {
            count++;
        }
        return count;
    }

    /**
     * A null pattern triggers a refresh of the custom names before compiling, so the pattern uses
     * the names current at first use; later name changes are seen only after clear().
     */
    public static Matcher getDynamicFieldsMatcher(String str) {
        if (patternAllDF == null) {
            updateDynamicFieldNames();
            setSingleConversationPattern();
        }
        return patternAllDF.matcher(str);
    }

    /**
     * Built independently of patternAllDF, so the two patterns can hold different custom names if
     * the names change between their first uses.
     */
    public static Matcher getCommonDynamicFieldsMatcher(String str) {
        if (patternCommonDF == null) {
            updateDynamicFieldNames();
            setGroupConversationPattern();
        }
        return patternCommonDF.matcher(str);
    }

    /**
     * Returns a new array on each call, in the order the INDEX constants assume, with the custom
     * entries as last set by updateDynamicFieldNames.
     */
    public static String[] getDynamicFieldNames() {
        return new String[]{FIRST_NAME, LAST_NAME, NAME, COMPANY, JOB_TITLE, EMAIL, ADDRESS_LINE_1, ADDRESS_LINE_2,
                CITY, STATE, POSTAL_CODE, COUNTRY, CUSTOM_FIELD_1, CUSTOM_FIELD_2, MY_FIRST_NAME, MY_LAST_NAME, MY_NAME,
                MY_EMAIL, MY_JOB_TITLE, MY_LINE, MY_PHONE_NUMBER};
    }

    //Hide constructor
    private DynamicFields() { }

    /**
     * Falls back to the default labels when no customization is returned.
     */
    public static void updateDynamicFieldNames() {
        MobileSdkHelperKt.updateCustomFieldData();
        String customField1 = MobileSdkHelperKt.getCustomField1Customization() != null
                ? MobileSdkHelperKt.getCustomField1Customization().getCustomName()
                : "Custom Field 1";
        String customField2 = MobileSdkHelperKt.getCustomField2Customization() != null
                ? MobileSdkHelperKt.getCustomField2Customization().getCustomName()
                : "Custom Field 2";

        CUSTOM_FIELD_1 = "[" + customField1 + "]";
        CUSTOM_FIELD_2 = "[" + customField2 + "]";
    }

    /**
     * Each token is quoted so its brackets, and any characters in a custom name, match literally.
     */
    public static void setSingleConversationPattern() {
        patternAllDF = Pattern.compile("(" +
                                       Pattern.quote(FIRST_NAME) + "|" + Pattern.quote(LAST_NAME) + "|" +
                                       Pattern.quote(NAME) + "|" + Pattern.quote(COMPANY) + "|" +
                                       Pattern.quote(JOB_TITLE) + "|" + Pattern.quote(EMAIL) + "|" +
                                       Pattern.quote(ADDRESS_LINE_1) + "|" + Pattern.quote(ADDRESS_LINE_2) + "|" +
                                       Pattern.quote(CITY) + "|" + Pattern.quote(STATE) + "|" +
                                       Pattern.quote(POSTAL_CODE) + "|" + Pattern.quote(COUNTRY) + "|" +
                                       Pattern.quote(CUSTOM_FIELD_1) + "|" + Pattern.quote(CUSTOM_FIELD_2) + "|" +
                                       Pattern.quote(MY_FIRST_NAME) + "|" + Pattern.quote(MY_LAST_NAME) + "|" +
                                       Pattern.quote(MY_NAME) + "|" + Pattern.quote(MY_EMAIL) + "|" +
                                       Pattern.quote(MY_JOB_TITLE) + "|" + Pattern.quote(MY_LINE) + "|" +
                                       Pattern.quote(MY_PHONE_NUMBER) + ")");
    }

    public static void setGroupConversationPattern() {
        patternCommonDF = Pattern.compile("(" +
                                          Pattern.quote(FIRST_NAME) + "|" + Pattern.quote(LAST_NAME) + "|" +
                                          Pattern.quote(NAME) + "|" + Pattern.quote(COMPANY) + "|" +
                                          Pattern.quote(JOB_TITLE) + "|" + Pattern.quote(EMAIL) + "|" +
                                          Pattern.quote(ADDRESS_LINE_1) + "|" + Pattern.quote(ADDRESS_LINE_2) + "|" +
                                          Pattern.quote(CITY) + "|" + Pattern.quote(STATE) + "|" +
                                          Pattern.quote(POSTAL_CODE) + "|" + Pattern.quote(COUNTRY) + "|" +
                                          Pattern.quote(CUSTOM_FIELD_1) + "|" + Pattern.quote(CUSTOM_FIELD_2) + ")");
    }

    /**
     * Forces both patterns, and the custom names, to be rebuilt on next use.
     */
    public static void clear() {
        patternAllDF = null;
        patternCommonDF = null;
    }
}
