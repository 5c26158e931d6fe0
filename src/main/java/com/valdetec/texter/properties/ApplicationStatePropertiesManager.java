/*
 * Reads and writes app state flags in shared preferences through SharedPreferencesManager. Preview
 * mode, audio notification and advertisement flags are stored per account, under a key built by
 * appending the account's mobile number to a fixed prefix. Read-only mode and the metrics
 * timestamp each use one global key. When no account number is available, getters return a
 * per-flag default and setters return without writing. The AccountComponent overloads pull out the
 * number and hand it to the String overloads or write directly.
 */
package com.valdetec.texter.properties;

import android.content.Context;

import com.valdetec.texter.components.account.AccountComponent;
import com.valdetec.util.SharedPreferencesManager;
import com.valdetec.util.StringUtil;

public class ApplicationStatePropertiesManager {

    public static final String PREFERENCES_KEY_PREVIEW_MODE = "preview_mode";
    public static final String PREFERENCES_KEY_AUDIO_NOTIFICATION = "audio_notification";
    public static final String PREFERENCES_KEY_ADVERTISEMENT_ENABLED = "advertisement_enabled";
    private static final String PREFERENCES_KEY_INTERNATIONAL_REGION_CODE = "international_region_code";
    private static final String PREFERENCES_KEY_METRICS_LAST_RECORDED = "metrics_last_recorded";

    /**
     * Defaults returned when no composite key can be built or nothing has been stored under it
     * yet.
     */
    private static final boolean DEFAULT_VALUE_PREVIEW_MODE = false;

    private static final boolean DEFAULT_VALUE_AUDIO_NOTIFICATION = true;
    private static final boolean DEFAULT_VALUE_ADVERTISEMENT_ENABLED = true;
    private static final boolean DEFAULT_VALUE_DEBUG_MODE = false;

    /**
     * The key to check for READ ONLY mode in Shared Preferences
     *
     */
    public static final String PREFERENCES_KEY_READ_ONLY_MODE = "mode_read_only";

    public static boolean getPreviewModeState(Context context, AccountComponent accountManager) {
        return getPreviewModeState(context, getAccountMobileNumber(accountManager));
    }

    public static boolean getPreviewModeState(Context context, String accountMobileNumber) {
        return getBooleanCompositeKeyValue(context, PREFERENCES_KEY_PREVIEW_MODE, accountMobileNumber, DEFAULT_VALUE_PREVIEW_MODE);
    }

    /**
     * Writes under the same prefix-plus-number key that getPreviewModeState reads, so a value set
     * here is what the getter later returns for the same account.
     */
    public static void setPreviewModeState(Context context, AccountComponent accountManager, boolean enabled) {
        String mobileNumber = getAccountMobileNumber(accountManager);
        if (mobileNumber == null) {
            return;
        }

        // For example, prefix "preview_mode" with number "123" stores the flag under
        // "preview_mode123".
        SharedPreferencesManager.getInstance(context).putBoolean(PREFERENCES_KEY_PREVIEW_MODE + mobileNumber, enabled);
    }

    public static boolean getAudioNotificationState(Context context, AccountComponent accountManager) {
        return getAudioNotificationState(context, getAccountMobileNumber(accountManager));
    }

    /**
     * With a null or empty number this returns true, the audio default, without touching
     * preferences.
     */
    public static boolean getAudioNotificationState(Context context, String accountMobileNumber) {
        return getBooleanCompositeKeyValue(context, PREFERENCES_KEY_AUDIO_NOTIFICATION, accountMobileNumber, DEFAULT_VALUE_AUDIO_NOTIFICATION);
    }

    /**
     * Get whether or not the application is in READ ONLY mode
     * Note: we don't have to check per Account... so this
     * is a bit different from the other methods.
     *
     *
     * @param context
     * @return The value of this particular state, or false if nothing found
     */
    public static boolean isReadOnlyMode(Context context) {
        return SharedPreferencesManager.getInstance(context).getBoolean(PREFERENCES_KEY_READ_ONLY_MODE, false);
    }


    public static void setAudioNotificationState(Context context, AccountComponent accountManager, boolean enable) {
        String mobileNumber = getAccountMobileNumber(accountManager);
        if (mobileNumber == null) {
            return;
        }

        SharedPreferencesManager.getInstance(context).putBoolean(PREFERENCES_KEY_AUDIO_NOTIFICATION + mobileNumber, enable);
    }

    public static boolean getAdvertisementEnabledState(Context context, AccountComponent accountManager) {
        return getAdvertisementEnabledState(context, getAccountMobileNumber(accountManager));
    }

    public static boolean getAdvertisementEnabledState(Context context, String mobileNumber) {
        return getBooleanCompositeKeyValue(context, PREFERENCES_KEY_ADVERTISEMENT_ENABLED, mobileNumber, DEFAULT_VALUE_ADVERTISEMENT_ENABLED);
    }

    public static void setAdvertisementEnabledState(Context context, AccountComponent accountManager, boolean enable) {
        String mobileNumber = getAccountMobileNumber(accountManager);
        if (mobileNumber == null) {
            return;
        }

        SharedPreferencesManager.getInstance(context).putBoolean(PREFERENCES_KEY_ADVERTISEMENT_ENABLED + mobileNumber, enable);
    }

    /**
     * A stored -1 marks a missing key; that value is reserved and never returned.
     */
    public static long getMetricsLastRecordedTimestamp(Context context){
        long result = SharedPreferencesManager.getInstance(context).getLong(PREFERENCES_KEY_METRICS_LAST_RECORDED, -1);
        // On the first call the current time is saved and returned, so later calls measure from
        // that first read instead of reporting a missing value.
        if (result == -1) {
            //we haven't seen this key before so we want to save this time
            setMetricsLastRecordedTimestamp(context, System.currentTimeMillis());
            result = System.currentTimeMillis();
        }
        return result;
    }

    public static void setMetricsLastRecordedTimestamp(Context context, long timestamp){
        SharedPreferencesManager.getInstance(context).putLong(PREFERENCES_KEY_METRICS_LAST_RECORDED, timestamp);
    }

    /**
     * A null account gives a null number, which getters turn into their default and setters into a
     * no-op.
     */
    private static String getAccountMobileNumber(AccountComponent accountManager) {
        return accountManager == null ? null : accountManager.getMobileNumber();
    }

    /**
     * Returns null when either part is null or empty, so ("audio_notification", "") yields null
     * rather than the bare prefix.
     */
    public static String getCompositeKey(String prefix, String mobileNumber) {
        return (StringUtil.isNullOrEmpty(prefix) || StringUtil.isNullOrEmpty(mobileNumber)) ? null : prefix + mobileNumber;
    }

    /**
     * Falls back to defaultValue both when no key can be built and when the key has no stored
     * value.
     */
    private static boolean getBooleanCompositeKeyValue(Context context, String prefix, String mobileNumber, boolean defaultValue) {
        String compositeKey = getCompositeKey(prefix, mobileNumber);
        return !StringUtil.isNullOrEmpty(compositeKey) ? SharedPreferencesManager.getInstance(context).getBoolean(compositeKey, defaultValue) : defaultValue;
    }

}
