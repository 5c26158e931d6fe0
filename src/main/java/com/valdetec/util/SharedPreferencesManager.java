package com.valdetec.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

/**
 * Wraps the context's default shared preferences. Every write uses commit, so it completes before
 * the method returns.
 */
public class SharedPreferencesManager {

    private static SharedPreferencesManager instance;

    private Context context;

    private SharedPreferences preferences;

    /**
     * Returned by getInt and getLong when no default is given, so a stored -1 cannot be told apart
     * from a missing key.
     */
    public static final int NOT_FOUND_INT = -1;
    public static final long NOT_FOUND_LONG = -1L;

    public SharedPreferencesManager(Context context) {
        this.context = context;
    }

    public synchronized void putLong(String key, long value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public long getLong(String key) {
        return getPreferences().getLong(key, NOT_FOUND_LONG);
    }

    public long getLong(String key, long defaultValue) {
        return getPreferences().getLong(key, defaultValue);
    }

    public int getInt(String key) {
        return getPreferences().getInt(key, NOT_FOUND_INT);
    }

    public int getInt(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }

    public void putInt(String key, int i) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt(key, i);
        editor.commit();
    }

    public synchronized void putString(String key, String value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(key, value);
        editor.commit();
    }

    public String getString(String key) {
        return getPreferences().getString(key, null);
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    /**
     * Returns null when the key is not set, so "not there" can be told apart from false.
     *
     * @param key Preference key.
     * @return The cached value (or null if it wasn't set).
     */
    public Boolean getBooleanComplex(String key) {
        // The contains check comes first because getBoolean alone cannot tell a stored false from
        // a missing key.
        if (getPreferences().contains(key))
            return getPreferences().getBoolean(key, false);

        return null;
    }

    /**
     * Stores a nullable boolean.
     *
     * @param key Preference key.
     * @param value The value to set it to (if it has null this is the same as removing the field).
     */
    public synchronized void putBooleanComplex(String key, Boolean value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        // A null value removes the key, so getBooleanComplex returns null afterwards.
        if (value == null)
            editor.remove(key);
        else
            editor.putBoolean(key, value);
        editor.commit();
    }

    public synchronized void removeAll() {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.clear();
        editor.commit();
    }

    public synchronized void remove(String key) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.remove(key);
        editor.commit();
    }

    public synchronized Map<String, ?> getAll() {
        return getPreferences().getAll();
    }

    /**
     * Lazily loads the default shared preferences.
     *
     * @return The Preferences that we're working with in this class.
     */
    private SharedPreferences getPreferences() {
        // The preferences are looked up on first access, so constructing the manager does not
        // touch storage.
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        return preferences;
    }

    public synchronized static SharedPreferencesManager getInstance(Context context) {

        // The application context is kept so the singleton does not hold on to a shorter-lived
        // context. Later calls ignore their context argument.
        if (instance == null)
            instance = new SharedPreferencesManager(context.getApplicationContext());

        return instance;

    }

    public boolean containsKey(String projectionKey) {
        // A null or empty key returns false without reading the preferences.
        if(StringUtil.isNullOrEmpty(projectionKey)){
            return false;
        }

        return getPreferences().contains(projectionKey);
    }
}
