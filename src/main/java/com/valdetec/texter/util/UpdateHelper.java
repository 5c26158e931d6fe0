/*
 * Runs a one-time upgrade task at most once, recording in the "UPDATE_PREFS" preferences that the
 * current version has been applied.
 */
package com.valdetec.texter.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

class UpdateHelper {

    private static final int CURRENT_VERSION = 1;
    private static final String VERSION = "VERSION";

    private static final String TAG = UpdateHelper.class.getSimpleName();

    public static void executeIfUpdated(Context context, int targetVersion, Runnable target) {
        // Without a runnable, this method is pointless.
        if (target == null) {
             Log.w(TAG, "Runnable is null!");
            return;
        }

        SharedPreferences sharedPrefs = context.getSharedPreferences("UPDATE_PREFS", 0);
        // A missing key reads as 0, so a fresh install enters the block once.
        int savedVersion = sharedPrefs.getInt(VERSION, 0);

        // Only update if the local version is < the current version.
        if (savedVersion < CURRENT_VERSION) {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            // The task runs only for targetVersion 1, yet the stored version is set to
            // CURRENT_VERSION either way, so later calls skip the block even if nothing ran.
            switch (targetVersion) {
                case 1: {
                    Log.v(TAG, "Updating to version #1");
                    target.run();
                }
            }

            // After updating, always be current
            editor.putInt(VERSION, CURRENT_VERSION);
            editor.apply();
        }
    }

    private UpdateHelper() {
    }
}
