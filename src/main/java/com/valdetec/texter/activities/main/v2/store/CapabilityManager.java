/*
 * Persists the account's capability flags in a private SharedPreferences file named by a string
 * resource and reads them back, defaulting to false for flags and 100 for the group size. The
 * compliance message lives in the same file, encrypted with AESUtils and paired with a marker that
 * tells the reader whether to decrypt it. Because store and clearAccountCapabilities clear the
 * whole file, they also drop the compliance message and its marker. So storeComplianceMessage has
 * to run after store for the message to be kept.
 */
package com.valdetec.texter.activities.main.v2.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.valdetec.texter.R;
import com.valdetec.texter.util.AESUtils;
import com.valdetec.webclient2.dto.capabilities.Capabilities;

public class CapabilityManager {
    private static final String TAG = CapabilityManager.class.getName();

    private static final String WEBAPP = "webapp";
    private static final String SWITCHBOARD = "switchboard";
    private static final String MMS = "mms";
    private static final String MOBILEAPP = "mobileapp";
    private static final String OPERATOR = "operator";
    private static final String COMPLIANCE = "compliance";
    private static final String TEMPLATES = "templates";
    private static final String GROUP = "group";
    /**
     * store writes no value for this key, nor for SENTBY or AGINGTIMER, so their getters return
     * the false default after a store.
     */
    private static final String ISGOTIT = "isgotit";
    private static final String SENTBY = "sentby";
    private static final String AGINGTIMER = "agingtimer";
    private static final String API = "api";
    private static final String CUSTOM_SIGNATURE = "custom_signature";
    private static final String SCHEDULED_TEXT = "scheduled_text";

    private static final String GROUP_MAX_SIZE = "group_max_count";
    private static final int DEFAULT_GROUP_MAX_SIZE = 100;
    private static final String COMPLIANCE_MESSAGE = "COMPLIANCE_MESSAGE";
    private static final String NEW_ENCRYPTION = "NEW_ENCRYPTION";

    /**
     * On commit, editor.clear() is applied before the puts whatever the call order, so the file
     * ends up holding only what this call writes. A null Capabilities makes no edits and leaves
     * the stored values untouched.
     */
    public static void store(Capabilities capabilities, Context context) {
        SharedPreferences.Editor editor = getPreference(context).edit();
        try {
            if (capabilities != null) {
                editor.clear();
                editor.putBoolean(WEBAPP, capabilities.getWebapp() != null && capabilities.getWebapp().isEnabled());
                editor.putBoolean(SWITCHBOARD, capabilities.getSwitchboard() != null && capabilities.getSwitchboard().isEnabled());
                editor.putBoolean(MMS, capabilities.getMms() != null && capabilities.getMms().isEnabled());
                editor.putBoolean(TEMPLATES, capabilities.getTemplates() != null && capabilities.getTemplates().isEnabled());
                editor.putBoolean(MOBILEAPP, capabilities.getMobileapp() != null && capabilities.getMobileapp().isEnabled());
                editor.putBoolean(API, capabilities.getApi() != null && capabilities.getApi().isEnabled());
                editor.putBoolean(CUSTOM_SIGNATURE, capabilities.getCustom_signature() != null && capabilities.getCustom_signature().isEnabled());
                editor.putBoolean(SCHEDULED_TEXT, capabilities.getScheduled_text() != null && capabilities.getScheduled_text().isEnabled());

                if (capabilities.getOperator() != null) {
                    // A limit of -1 is stored as 0. With no operator entry, the key is simply
                    // absent after the clear.
                    editor.putInt(OPERATOR, capabilities.getOperator().getLimit() == -1 ? 0 : capabilities.getOperator().getLimit());
                }

                // Without a group entry neither key is written, so groupsEnabled reads false and
                // getMaxGroupSize returns 100.
                if (capabilities.getGroup() != null) {
                    editor.putBoolean(GROUP, capabilities.getGroup().isEnabled());

                    // A -1 limit is skipped, so after the clear the size falls back to 100; a
                    // limit of 25 is stored as 25.
                    if (capabilities.getGroup().getLimit() != -1) editor.putInt(GROUP_MAX_SIZE, capabilities.getGroup().getLimit());
                }

                editor.putBoolean(COMPLIANCE, capabilities.getCompliance() != null && capabilities.getCompliance().isEnabled());
            }
        } catch (Exception e) {
            // Any exception from the DTO getters is recorded. The finally block still applies the
            // clear plus whatever puts ran before the exception, which can leave a partial set of
            // flags.
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            editor.apply();
        }

    }


    public static void storeComplianceMessage(Context context, String message) {
        SharedPreferences.Editor editor = getPreference(context).edit();
        // encrypt returns null on failure, and putString with null removes the key. So a failed
        // encryption leaves no message stored while the marker is still set to true.
        editor.putString(COMPLIANCE_MESSAGE, message != null ? encrypt(message) : null);

        editor.putBoolean(NEW_ENCRYPTION, true);

        editor.apply();
    }

    public static String getComplianceMessage(Context context) {
        String encryptedMessage = getPreference(context).getString(COMPLIANCE_MESSAGE, null);

        // Values saved without the marker are returned as stored, unencrypted. Marked values are
        // decrypted, and a decryption failure yields null.
        boolean isEncryptedWithNewMethod = getPreference(context).getBoolean(NEW_ENCRYPTION, false);

        if (encryptedMessage == null) {
            return null;
        } else {
            return isEncryptedWithNewMethod? decrypt(encryptedMessage) : encryptedMessage;
        }
    }

    public static void clearAccountCapabilities(Context context) {
        SharedPreferences.Editor editor = getPreference(context).edit();
        editor.clear();
        editor.apply();
    }

    public static boolean mmsEnabled(Context context) {
        return isEnabled(MMS, context);
    }

    public static boolean isSwitchboardEnabled(Context context) {
        return isEnabled(SWITCHBOARD, context);
    }

    public static boolean complianceEnabled(Context context) {
        return isEnabled(COMPLIANCE, context);
    }

    public static boolean isgotitEnabled(Context context) {
        return isEnabled(ISGOTIT, context);
    }

    public static boolean groupsEnabled(Context context) {
        return isEnabled(GROUP, context);
    }

    public static boolean templatesEnabled(Context context) {
        return isEnabled(TEMPLATES, context);
    }

    public static boolean sentbyEnabled(Context context) {
        return isEnabled(SENTBY, context);
    }

    public static boolean agingtimerEnabled(Context context) {
        return isEnabled(AGINGTIMER, context);
    }

    public static boolean mobileappEnabled(Context context) {
        return isEnabled(MOBILEAPP, context);
    }

    public static int getMaxGroupSize(Context context) {
        return getPreference(context).getInt(GROUP_MAX_SIZE, DEFAULT_GROUP_MAX_SIZE);
    }

    private static boolean isEnabled(String key, Context context) {
        return getPreference(context).getBoolean(key, false);
    }

    private static SharedPreferences getPreference(Context context) {
        return context.getSharedPreferences(context.getString(R.string.pref_capability), Context.MODE_PRIVATE);
    }

    /**
     * Both helpers log the exception message and return null instead of throwing, so callers see
     * null for any AESUtils failure.
     */
    private static String encrypt(String msg) {
        try {
            return AESUtils.encrypt(msg);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        return null;
    }

    private static String decrypt(String cryptedMsg) {
        try {
            return AESUtils.decrypt(cryptedMsg);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        return null;
    }
}
