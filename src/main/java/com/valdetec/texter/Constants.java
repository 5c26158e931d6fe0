/*
 * Holds app-wide sizes, feature switches and placeholder names, shared as static fields.
 */
package com.valdetec.texter;

public class Constants {
	
	/**
	 * 64 * 1024 gives 65,536 bytes.
	 */
	public static final int BYTES_BUFFER_SIZE = 64 * 1024;
    public static final String englishLanguageCode = "en";

	/**
	 * This switch and the root and installer switches below are not final, so code can change them
	 * at runtime and every later reader sees the new value.
	 */
	public static boolean ENABLE_INTERNATIONAL_NUMBER_FORMATTING = true;

    public static boolean ENABLE_ROOT_VERIFICATION = true;
    public static boolean ENABLE_VERIFICATION_OF_INSTALLER = true;

    public static final boolean ENABLE_TIMESTAMP_GENERATION_CACHING = true;
    public static final boolean ENABLE_STRONG_DATABASE_ENFORCEMENT = false;

    public static final boolean ENABLE_SAFE_CLEAN_MOBILE_NUMBER_CACHING = true;
    public static final boolean ENABLE_SAFE_CLEAN_MOBILE_NUMBER_CACHING_VERSION_TWO = true;
    public static final boolean ENABLE_SAFE_CLEAN_MOBILE_NUMBER_CACHING_VERSION_THREE = true;

    public static final boolean REPLACE_WITH_DEFAULT_FIELD_NAMES = true;
    public static final boolean REPLACE_WITH_CUSTOM_FIELD_NAMES = false;
    public static final int whiteSpaceCountForTextWithSignature = 2;

    /**
     * Holds two bracketed placeholder names, at indexes 0 and 1.
     */
    public static final String[] dynamicCustomFields = { "[Custom Field 1]", "[Custom Field 2]" };

}
