package de.elvivio.graphics;

import android.content.res.Resources;

/** Converts with the display density of the system. */
public final class MetricUtils {

    private MetricUtils() {
    }

    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static int dpToPx(int dp) {
        return Math.round(dpToPx((float) dp));
    }
}
