package com.ixderia.secureemail.util;

import android.content.Context;

/**
 * Conversion between pixels and density-independent pixels of the context's display.
 */
public class DensityUtil {

    public static int dpToPx(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int pxToDp(float px, Context context) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }
}
