/*
 * Checks the app's string helpers for phone numbers, recipient lists, emails and date dividers.
 * The conversions that take the app read the user's region code from SessionSaver, so the second
 * test stores "US" first. The divider test compares against the app's own string resources for
 * today and yesterday.
 */
package com.valdetec.texter.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.valdetec.texter.R;
import com.valdetec.texter.TestHost;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TexterStringUtilTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        TestHost.endProcess();
    }

    @Test
    public void numbersAreCleanedAndBeautifiedForTheScreens() {
        // The "ptn:/" prefix and the +1 country code are removed before formatting, so both inputs
        // give the same US national form.
        assertEquals("(206) 555-0100", TexterStringUtil.beautifyPhoneNumber("ptn:/+12065550100"));
        assertEquals("(206) 555-0100", TexterStringUtil.beautifyPhoneNumber("+1 (206) 5550100"));
        // A number from outside the US gives an empty string, not a formatted one.
        assertEquals("", TexterStringUtil.beautifyPhoneNumber("+442071838750"));
        assertEquals("+12065550100", TexterStringUtil.safeCleanMobileNumber("+1 (206) 555-0100"));
        assertEquals("+84912345678", TexterStringUtil.safeCleanMobileNumber("+84 912 345 678"));
        assertEquals("2065550100", TexterStringUtil.safeCleanMobileNumberRemoveDevice("ptn:/(206) 555-0100"));
        // Both ";" and "," split the list and spaces are trimmed. The trailing comma yields a
        // final empty entry.
        assertEquals(Arrays.asList("2065550100", "4255550190", ""), TexterStringUtil.splitMobileNumbers("2065550100; 4255550190,"));
        assertTrue(TexterStringUtil.isMultipleRecipientAddress("+12065550100,+14255550190"));
        // An address with the "group:/" prefix counts as several recipients even without a comma.
        assertTrue(TexterStringUtil.isMultipleRecipientAddress("group:/6001"));
        assertFalse(TexterStringUtil.isMultipleRecipientAddress("+12065550100"));
        assertTrue(TexterStringUtil.isValidEmail("jamie@example.com"));
        assertFalse(TexterStringUtil.isValidEmail("jamie@example"));
    }

    @Test
    public void domesticAddressesGetTheCountryCodeOfTheUsersRegion() {
        SessionSaver.getInstance(app).putRegionCode("US");

        // The "ptn:/" prefix is kept and only the number after it gets +1 added.
        assertEquals("ptn:/+12065550100", TexterStringUtil.convertDomesticAddressToE164Address(app, "ptn:/2065550100"));
        // Each comma-separated part is converted on its own, and a part already in E.164 is left
        // as it is.
        assertEquals("+12065550100,+442071838750",
                TexterStringUtil.convertCommaDelimitedDomesticAddressToCommaDelimitedE164Address(app, "2065550100,+442071838750"));
        // Under the GB region a ten-digit US number has no country code to add, so it comes back
        // unchanged.
        assertEquals("2065550100", TexterStringUtil.convertDomesticAddressToE164Address("2065550100", "GB"));
        assertEquals("+12065550100", TexterStringUtil.formatForSavingToCloud(app, "ptn:/(206) 555-0100"));
        // A number of the user's region is shown in national form, and a foreign one, as the next
        // line shows, in international form.
        assertEquals("(206) 555-0100", TexterStringUtil.formatForContact(app, "2065550100", null));
        assertEquals("+44 20 7183 8750", TexterStringUtil.formatForContact(app, "+442071838750", null));
    }

    @Test
    public void dividersNameTodayYesterdayOrTheDate() {
        Calendar day = Calendar.getInstance();
        assertEquals(app.getString(R.string.today), TexterStringUtil.getDividerText(app, day.getTime()));
        day.add(Calendar.DAY_OF_YEAR, -1);
        // Yesterday is only checked when it falls in the current year. On the first day of a year
        // the check is skipped.
        if (day.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
            assertEquals(app.getString(R.string.yesterday), TexterStringUtil.getDividerText(app, day.getTime()));
        }
        // A date that is neither today nor yesterday is written as the month name, the day and a
        // four-digit year.
        assertEquals("March 2, 2021", TexterStringUtil.getDividerText(app, new GregorianCalendar(2021, Calendar.MARCH, 2).getTime()));
        assertEquals("st", TexterStringUtil.getOrdinalSuffixFor(21));
        // Twelve takes "th" even though its last digit is 2, while 21 takes "st" from its last
        // digit.
        assertEquals("th", TexterStringUtil.getOrdinalSuffixFor(12));
    }
}
