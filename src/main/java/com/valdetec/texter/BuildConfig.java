package com.valdetec.texter;

public final class BuildConfig {

    public static final String FLAVOR = "Valdetec";
    public static final String VERSION_NAME = "2.41.00";

    // Fields from the variant
    public static final String APPLICATION_ID = "com.valdetec.omnibus.dtoc";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 431;

    // Fields from build type: release
    public static final boolean DEBUG = false;
}
