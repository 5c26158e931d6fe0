/*
 * Extracts the custom signature settings from an API settings response map. The constructor reads
 * the "general" entry and re-parses it with Gson into a map. It then converts the
 * "customSignature" and "customSignatureEnabled" entries into the two inner classes, which the
 * getters expose afterwards.
 */
package com.valdetec.webclient2.response;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

public class ApiSettingsResponseParser {
    private static final String CUSTOM_SIGNATURE = "customSignature";
    private static final String CUSTOM_SIGNATURE_ENABLED = "customSignatureEnabled";
    private static final String GENERAL = "general";
    private static final String TYPE_SIGNATURE_TEXT = "text";

    private CustomSinature customSinature = null;
    private CustomSinatureEnabled customSinatureEnabled = null;

    public ApiSettingsResponseParser(Map<String, JsonElement> jsonResponse) throws Exception {
        Gson gson = new Gson();
        Type map = new TypeToken<Map<String, JsonElement>>() {}.getType();
        // Gson turns the general element into a string-keyed map; a missing general key yields
        // null here, which the next check rejects by throwing.
        LinkedTreeMap<String, JsonElement> general = gson.fromJson(jsonResponse.get(GENERAL), map);

        if (general == null) {
            throw new Exception("Custom signature parsing error");
        }

        customSinature = gson.fromJson(general.get(CUSTOM_SIGNATURE), CustomSinature.class);
        customSinatureEnabled = gson.fromJson(general.get(CUSTOM_SIGNATURE_ENABLED), CustomSinatureEnabled.class);
    }

    public CustomSinature getCustomSignature() {
        return customSinature;
    }

    public boolean isCustomSignatureEnabled() {
        // An absent enabled entry leaves the field null, which counts as disabled.
        return customSinatureEnabled != null && customSinatureEnabled.getValue();
    }

    public class CustomSinature {
        private boolean editable;
        private String type;
        private String value;
        private boolean visible;

        public String getValue() {
            return value;
        }

        /**
         * Only the text type counts characters; a null type or value, or any other type, gives 0,
         * so a text value "abc" gives 3.
         */
        public int getValueLength() {
            if (type == null || value == null) {
                return 0;
            }
            switch (type) {
                case TYPE_SIGNATURE_TEXT: {
                    return value.length();
                }
                default:
                    return 0;
            }
        }
    }

    public class CustomSinatureEnabled {
        private boolean value;

        public boolean getValue() {
            return value;
        }
    }
}
