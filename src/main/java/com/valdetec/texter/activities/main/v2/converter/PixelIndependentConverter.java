/*
 * Lazily created singleton that scales integer values by the display density of the first Context
 * it receives. It multiplies in convert and divides in restore, truncating results toward zero.
 */
package com.valdetec.texter.activities.main.v2.converter;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public class PixelIndependentConverter {
    private static PixelIndependentConverter instance = null;
    private static float density = 0;

    public static PixelIndependentConverter getInstance(Context context) {
        if (instance == null) {
            instance = new PixelIndependentConverter(context);
        }
        return instance;
    }

    private PixelIndependentConverter(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        density = metrics.density;
        // A non-positive density is replaced by 1, so restore never divides by zero.
        if (density <= 0) {
            density = 1;
        }
    }

    public Integer convert(Integer pixels) {
        // For example, 10 at density 2.75 gives 27.5, which is truncated to 27.
        return (int) (pixels * density);
    }

    public Integer restore(Integer independent) {
        return (int) (independent / density);
    }
}
