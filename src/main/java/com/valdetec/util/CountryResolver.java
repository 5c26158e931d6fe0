/*
 * Resolves a phone number string to a region code through PhoneNumberUtil, with "US" passed
 * alongside.
 */
package com.valdetec.util;

import com.valdetec.util.phone.PhoneNumberUtil;

public class CountryResolver implements Resolver<String,String> {

    @Override
    public String resolve(String s) {
        return PhoneNumberUtil.getRegionCode(s, "US");
    }

    /**
     * The class has no fields, so one shared instance serves every caller.
     */
    private static final CountryResolver INSTANCE = new CountryResolver();

    public static CountryResolver getInstance() {
        return INSTANCE;
    }
}
