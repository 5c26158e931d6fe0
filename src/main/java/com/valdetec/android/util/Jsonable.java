package com.valdetec.android.util;

import org.json.JSONException;

/**
 * Object that can encode itself to JSON.
 */
public interface Jsonable {
    /**
     * May throw JSONException when a value cannot be encoded.
     */
    String toJson() throws JSONException;
}
