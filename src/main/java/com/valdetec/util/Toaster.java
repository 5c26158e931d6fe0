package com.valdetec.util;

import android.content.Context;
import android.graphics.Point;
import android.widget.Toast;

/**
 * Shows toasts. The forceShow methods cancel the toast they showed last, so the new one appears at
 * once instead of queueing behind it.
 */
public class Toaster {

    private static Toast current;

    public static void showShort(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void forceShowShort(Context context, String text) {
        forceShow(Toast.makeText(context, text, Toast.LENGTH_SHORT));
    }

    public static void forceShowLong(Context context, String text, int gravity, Point offset) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.setGravity(gravity, offset.x, offset.y);
        forceShow(toast);
    }

    private static synchronized void forceShow(Toast toast) {
        if (current != null) {
            current.cancel();
        }
        current = toast;
        toast.show();
    }
}
