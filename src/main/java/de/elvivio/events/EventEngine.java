/*
 * Keeps a persistent int counter per key in a private SharedPreferences file named after the
 * engine. fireEvent adds to the stored value, and getEventState wraps the current value in an
 * immutable snapshot. The static methods use one shared default engine, which init must create
 * before fire or getState is called.
 */
package de.elvivio.events;

import android.content.Context;
import android.content.SharedPreferences;

/** Counts events per key, persisted in SharedPreferences so counts survive restarts. */
public class EventEngine {

    private static EventEngine defaultEngine;

    private final SharedPreferences preferences;

    public EventEngine(Context context, String name) {
        // The prefix keeps each engine's file apart from other preferences files, and engines
        // built with the same name share one file.
        preferences = context.getSharedPreferences("EventEngine_" + name, Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        defaultEngine = new EventEngine(context, "default");
    }

    /** Counts one occurrence on the default engine and returns the new state. */
    public static EventState fire(String key) {
        defaultEngine.fireEvent(key, 1);
        return defaultEngine.getEventState(key);
    }

    public static EventState getState(String key) {
        return defaultEngine.getEventState(key);
    }

    public synchronized void fireEvent(String key, int times) {
        // The read and the write happen under this engine's lock, so concurrent calls on one
        // engine lose no counts, e.g. 2 plus times 3 stores 5. apply updates memory at once, so
        // the next read sees the new value.
        preferences.edit().putInt(key, getEventState(key).count() + times).apply();
    }

    public synchronized EventState getEventState(String key) {
        // A missing or reset key reads as 0, so neverOccurred is true for it.
        return new EventState(preferences.getInt(key, 0));
    }

    public synchronized void resetEvent(String key) {
        preferences.edit().remove(key).apply();
    }

    public static class EventState {

        private final int count;

        EventState(int count) {
            this.count = count;
        }

        public int count() {
            return count;
        }

        public boolean neverOccurred() {
            return count == 0;
        }
    }
}
