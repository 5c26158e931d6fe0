/*
 * Stand-in for the Pendo SDK, which no registry serves: its logger, which writes to the Android
 * log under the tag "Pendo". No network.
 */
package sdk.pendo.io.logging;

import android.util.Log;

public final class InsertLogger {
    private static final String TAG = "Pendo";

    private InsertLogger() {
    }

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void e(Exception e) {
        e(e, e.getMessage());
    }

    public static void e(Exception e, String message) {
        Log.e(TAG, String.valueOf(message), e);
    }
}
