package de.elvivio.util;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread after a delay and then periodically, until stopped. */
public class TimerHandler {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable task;
    private long period;
    private boolean paused;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(this, period);
            task.run();
        }
    };

    /** Replaces any running schedule. */
    public void start(Runnable task, long initialDelayMs, long periodMs) {
        stop();
        this.task = task;
        period = periodMs;
        handler.postDelayed(tick, initialDelayMs);
    }

    public void stop() {
        handler.removeCallbacks(tick);
        task = null;
        paused = false;
    }

    public void pause() {
        if (task != null) {
            handler.removeCallbacks(tick);
            paused = true;
        }
    }

    /** Continues a paused schedule with a full period; does nothing otherwise. */
    public void resume() {
        if (task != null && paused) {
            paused = false;
            handler.postDelayed(tick, period);
        }
    }
}
