/*
 * Keeps the custom signature settings from the API settings response in a private
 * SharedPreferences file, through one shared instance. putParserData writes all three values at
 * once, and the getters read them back with defaults of 0, an empty string and true. Writes use
 * apply, so they reach disk in the background, but reads on the same instance see them right away.
 */
package com.valdetec.texter.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.valdetec.webclient2.response.ApiSettingsResponseParser;

public class ApiSettingsSaver {

    private static ApiSettingsSaver instance = null;
    private static String CUSTOM_SIGNATURE_LENGTH = "custom_signature_length";
    private static String CUSTOM_SIGNATURE_VALUE = "custom_signature_value";
    private static String CUSTOM_SIGNATURE_ENABLED = "custom_signature_enabled";
    private SharedPreferences sharedPreferences = null;

    private ApiSettingsSaver(Context context) {
        sharedPreferences = context.getSharedPreferences("API_SETTINGS_PREFS", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so only one instance is created. The context passed on the first call is the
     * one whose preferences are opened, and contexts passed later are ignored.
     */
    public synchronized static ApiSettingsSaver getInstance(Context context) {
        if (instance == null) {
            instance = new ApiSettingsSaver(context);
        }
        return instance;
    }

    public void putParserData(ApiSettingsResponseParser parser) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        ApiSettingsResponseParser.CustomSinature signature = parser.getCustomSignature();

        // A missing signature is stored as length 0 and an empty value, which are the same values
        // the getters return when nothing is stored.
        if (signature == null) {
            editor.putInt(CUSTOM_SIGNATURE_LENGTH, 0);
            editor.putString(CUSTOM_SIGNATURE_VALUE, "");
        } else {
            editor.putInt(CUSTOM_SIGNATURE_LENGTH, signature.getValueLength());
            editor.putString(CUSTOM_SIGNATURE_VALUE, signature.getValue());
        }

        editor.putBoolean(CUSTOM_SIGNATURE_ENABLED, parser.isCustomSignatureEnabled());
        editor.apply();
    }

    public void clearData() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
    }

    public void putCustomSignatureLength(int length) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(CUSTOM_SIGNATURE_LENGTH, length);
        editor.apply();
    }

    public int getCustomSignatureLength() {
        return sharedPreferences.getInt(CUSTOM_SIGNATURE_LENGTH, 0);
    }

    public String getCustomSignature() {
        return sharedPreferences.getString(CUSTOM_SIGNATURE_VALUE, "");
    }

    public boolean isCustomSignatureEnabled() {
        // Defaults to enabled when the key is absent, which includes the state after clearData.
        return sharedPreferences.getBoolean(CUSTOM_SIGNATURE_ENABLED, true);
    }

}
