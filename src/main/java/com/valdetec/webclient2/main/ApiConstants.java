/*
 * Static lookups of the login host and login path from string resources, so the values come from
 * the build's resources; the private constructor blocks instances.
 */
package com.valdetec.webclient2.main;

import android.content.Context;

import com.valdetec.texter.R;

public class ApiConstants {

    //URL constants
    private static final String LOGIN_PATH_TEST_TRUNK_SERVER = "user/login";
    private static final String LOGIN_PATH_PRODUCTION = "api/login";

    private ApiConstants() {
    }

    public static String getHost(Context context) {
        return context.getString(R.string.login_url);
    }

    public static String getLoginPath(Context context) {
        return context.getString(R.string.login_path);
    }

}
