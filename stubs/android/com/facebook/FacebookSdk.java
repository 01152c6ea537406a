/*
 * Stand-in for the Facebook SDK's FacebookSdk (an ad-tracking service this host can't reach):
 * logs the settings it is given.
 */
package com.facebook;

import android.util.Log;

public final class FacebookSdk {

    private static final String TAG = "FacebookSdk";

    private FacebookSdk() {
    }

    public static void setIsDebugEnabled(boolean enabled) {
        Log.i(TAG, "debug enabled: " + enabled);
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        Log.i(TAG, "logging behavior added: " + behavior);
    }

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        Log.i(TAG, "auto log app events: " + enabled);
    }

    public static void setAutoInitEnabled(boolean enabled) {
        Log.i(TAG, "auto init: " + enabled);
    }

    public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
        Log.i(TAG, "advertiser id collection: " + enabled);
    }

    public static void fullyInitialize() {
        Log.i(TAG, "fully initialized");
    }
}
