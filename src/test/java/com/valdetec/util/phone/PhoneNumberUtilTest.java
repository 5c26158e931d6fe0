/*
 * Checks how PhoneNumberUtil stores, shows, converts and validates numbers against a default
 * region. Numbers that share the region's country code are stored in national form, and all others
 * in E.164. Methods named get throw on input that cannot be parsed, while those named opt return
 * null instead.
 */
package com.valdetec.util.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PhoneNumberUtilTest {

    @Test
    public void numbersOfTheRegionsCountryAreStoredDomesticAndOthersInE164() {
        assertEquals("2065550100", PhoneNumberUtil.optPhoneNumberForStorage("(206) 555-0100", "US"));
        // The +1 prefix is dropped because it matches the country code of the region US.
        assertEquals("2065550100", PhoneNumberUtil.optPhoneNumberForStorage("+1 206-555-0100", "US"));
        // The region code lookup below puts this number in CA, yet it is stored without +1 because
        // CA shares country code 1 with US.
        assertEquals("6045550100", PhoneNumberUtil.optPhoneNumberForStorage("+16045550100", "US"));
        assertEquals("+442071838750", PhoneNumberUtil.optPhoneNumberForStorage("+44 20 7183 8750", "US"));
        // Under GB the +1 number keeps its country code, because it differs from the region's.
        assertEquals("+12065550100", PhoneNumberUtil.optPhoneNumberForStorage("+12065550100", "GB"));
        // Too few digits or letters alone give null instead of an exception.
        assertNull(PhoneNumberUtil.optPhoneNumberForStorage("12", "US"));
        assertNull(PhoneNumberUtil.optPhoneNumberForStorage("jamie", "US"));
    }

    @Test
    public void numbersAreShownNationallyInTheirOwnCountryAndInternationallyElsewhere() throws Exception {
        assertEquals("(206) 555-0100", PhoneNumberUtil.getPhoneNumberForDisplay("2065550100", "US"));
        assertEquals("+44 20 7183 8750", PhoneNumberUtil.optPhoneNumberForDisplay("+442071838750", "US"));
        // The same number is shown in national form with its trunk 0 when the region is its own
        // country.
        assertEquals("020 7183 8750", PhoneNumberUtil.optPhoneNumberForDisplay("+442071838750", "GB"));
        assertNull(PhoneNumberUtil.optPhoneNumberForDisplay("12", "US"));
        // Where the opt form returns null, the get form throws FallbackParserException.
        assertThrows(FallbackParserException.class, () -> PhoneNumberUtil.getPhoneNumberForDisplay("jamie", "US"));
        assertEquals("(206) 555-0100", PhoneNumberUtil.getNationalPhoneNumber("+12065550100", "US"));
    }

    @Test
    public void e164AndRegionsOfValidNumbers() throws Exception {
        assertEquals("+12065550100", PhoneNumberUtil.getE164PhoneNumber("(206) 555-0100", "US"));
        assertEquals("+12065550100", PhoneNumberUtil.optE164PhoneNumber("206.555.0100", "US"));
        // A "group:/" address is not a phone number and passes through unchanged.
        assertEquals("group:/6001", PhoneNumberUtil.optE164PhoneNumber("group:/6001", "US"));
        assertEquals("CA", PhoneNumberUtil.getRegionCode("+1 604 555 0100", "US"));
        // Input that cannot be parsed returns the default region passed in.
        assertEquals("US", PhoneNumberUtil.getRegionCode("jamie", "US"));
        assertTrue(PhoneNumberUtil.isValidPhoneNumber("+84912345678", "US"));
        assertFalse(PhoneNumberUtil.isValidPhoneNumber("12", "US"));
    }
}
