package de.elvivio.app;

import android.app.Activity;

public final class ActivityHelper {

    private ActivityHelper() {
    }

    /** Finishes the activity, if there is one. */
    public static void finish(Activity activity) {
        if (activity != null) {
            activity.finish();
        }
    }
}
