/*
 * Checks the null handling, joining and number cleaning of StringUtil's static helpers.
 */
package com.valdetec.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StringUtilTest {

    @Test
    public void comparisonsJoinsAndNumberCleaningAreNullSafe() {
        assertTrue(StringUtil.equals(null, null));
        assertFalse(StringUtil.equals("a", null));
        assertTrue(StringUtil.equalsIgnoreCase("Maria", "MARIA"));
        assertFalse(StringUtil.exists(""));
        // A null part is skipped in the join instead of being written out as "null".
        assertEquals("ab", StringUtil.join("a", null, "b"));
        assertEquals("+12065550100,+14255550190", StringUtil.join(",", Arrays.asList("+12065550100", "+14255550190")));
        // With false the leading "+" is dropped and only digits remain. With true, as the next
        // line shows, the "+" is kept and the leading space is removed.
        assertEquals("12065550100", StringUtil.safeCleanMobileNumber("+1 (206) 555-0100", false));
        assertEquals("+12065550100", StringUtil.safeCleanMobileNumber(" +1 (206) 555-0100", true));
        // A null number gives an empty string, not null.
        assertEquals("", StringUtil.safeCleanMobileNumber(null, true));
    }
}
