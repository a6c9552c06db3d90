/*
 * Static helpers behind a private constructor: one tells whether the screen's size class is at
 * least large, and the other reads the preferred grid width in pixels.
 */
package com.TellaLin;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts read from the resources.
 */
final class DisplayUtils {

    private DisplayUtils() {
    }

    static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Size classes are ordered constants, so XLARGE also counts as large.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    static int getPreferredGridWidthPx(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.preferred_grid_width);
    }
}
