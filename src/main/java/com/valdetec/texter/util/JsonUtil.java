/*
 * Tests whether text parses as JSON and turns a JSONObject tree into plain maps, lists and values;
 * jsonToMap and jsonToList recurse into each other through toJava, which converts one value at a
 * time.
 */
package com.valdetec.texter.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Helpers for the org.json types.
 */
public class JsonUtil {

    private JsonUtil() {
    }

    /**
     * True when the text parses as a JSON object or a JSON array.
     */
    public static boolean isJSONValid(String text) {
        // The text is parsed as an object first and retried as an array only if that fails; a
        // NullPointerException from either constructor also counts as invalid.
        try {
            new JSONObject(text);
        } catch (JSONException | NullPointerException objectException) {
            try {
                new JSONArray(text);
            } catch (JSONException | NullPointerException arrayException) {
                return false;
            }
        }
        return true;
    }

    /**
     * Nested objects become maps and arrays become lists; JSON null becomes null.
     */
    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        // A HashMap does not keep the key order of the JSON.
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toJava(json.get(key)));
        }
        return map;
    }

    private static List<Object> jsonToList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            list.add(toJava(array.get(i)));
        }
        return list;
    }

    private static Object toJava(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return jsonToMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            return jsonToList((JSONArray) value);
        } else if (value == JSONObject.NULL) {
            return null;
        }
        // Strings, numbers and booleans pass through as get returned them.
        return value;
    }
}
