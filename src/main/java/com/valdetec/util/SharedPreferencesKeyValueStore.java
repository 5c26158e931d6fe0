/*
 * Adapts Android SharedPreferences to KeyValueStore, using each key's toString() as the preference
 * name. Writes go through an editor that is committed synchronously. Reads look the name up in the
 * full map of stored values.
 */
package com.valdetec.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

public class SharedPreferencesKeyValueStore<T, K> implements KeyValueStore<T,K> {

    private final SharedPreferences sharedPreferences;

    public SharedPreferencesKeyValueStore(SharedPreferences sharedPreferences){
        this.sharedPreferences = sharedPreferences;
    }

    public SharedPreferencesKeyValueStore(Context context){
        // Uses the default preferences file for the given context.
        this(PreferenceManager.getDefaultSharedPreferences(context));
    }

    @Override
    public void put(T key, K value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Only the types supported by SharedPreferences are stored; anything else is ignored.
        if (value instanceof String) {
            editor.putString(key.toString(), (String) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key.toString(), (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key.toString(), (Long) value);
        } else if (value instanceof Integer) {
            editor.putInt(key.toString(), (Integer) value);
        } else if (value instanceof Float) {
            editor.putFloat(key.toString(), (Float) value);
        }
        // commit writes to disk before it returns. It runs even when the value's type was ignored,
        // as with a null value, and then the old entry stays unchanged.
        editor.commit();
    }

    @SuppressWarnings("unchecked")
    @Override
    public K get(T key) {
        Map<String, ?> all = sharedPreferences.getAll();
        // Whatever type was stored is returned; because the cast is unchecked, a mismatch with K
        // fails only at the caller.
        return (K)all.get(key == null ? null : key.toString());
    }

    @Override
    public void remove(T key) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key.toString());
        editor.commit();
    }

    @Override
    public void clear(){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Removes every key in this preferences file, including keys written by other code that
        // shares it.
        editor.clear();
        editor.commit();
    }
}
