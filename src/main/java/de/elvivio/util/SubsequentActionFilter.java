package de.elvivio.util;

import android.os.Handler;
import android.os.Looper;

/** Filters actions submitted in quick succession. */
public class SubsequentActionFilter {

    /** EXECUTE_LATEST runs only the last action, once no other followed for QUIET_PERIOD_MS. */
    public enum Strategy {
        EXECUTE_LATEST
    }

    private static final long QUIET_PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public SubsequentActionFilter(Strategy strategy) {
    }

    /** The action runs on the main thread; a pending earlier one is dropped. */
    public void submit(Runnable action) {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(action, QUIET_PERIOD_MS);
    }
}
