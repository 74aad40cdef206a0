package com.dallator.cnArcher.utils;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;

/**
 * Platform version checks and unit conversions.
 */
public class OSUtil {

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Converts density-independent pixels to whole pixels for the given context's screen.
     */
    public static int dipToPixelsV1(Context context, float dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                context.getResources().getDisplayMetrics());
    }
}
