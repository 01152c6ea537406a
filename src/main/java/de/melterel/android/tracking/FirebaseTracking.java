/*
 * Sends events and screen names to Firebase Analytics through one shared instance bound to the
 * application context. Every call first checks the Google Analytics tracking switch and silently
 * drops the data when it is off; the resource-id overloads resolve the string and delegate.
 */
package de.melterel.android.tracking;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import de.elvivio.app.BaseApplication;

public class FirebaseTracking {

    /**
     * Created at class load with whatever BaseApplication.getInstance() returns at that moment.
     */
    private static final FirebaseTracking _singleton = new FirebaseTracking(BaseApplication.getInstance());

    private final Context context;

    public static FirebaseTracking getInstance() {
        return _singleton;
    }

    private FirebaseTracking(Context context) {
        this.context = context;
    }

    public void trackEvent(String eventName, Bundle parameters) {
        if (Tracking.getGoogleAnalyticsTracking().isEnabled()) {
            FirebaseAnalytics.getInstance(context)
                    .logEvent(eventName, parameters);
        }
    }

    public void trackEvent(int resId, Bundle parameters) {
        // An unknown resource id throws before the tracking switch is checked.
        String eventName = context.getString(resId);

        trackEvent(eventName, parameters);
    }

    public void trackScreen(Activity activity, String screenName) {
        if (Tracking.getGoogleAnalyticsTracking().isEnabled()) {
            // A null class override lets Firebase report the activity's own class name.
            FirebaseAnalytics.getInstance(context)
                    .setCurrentScreen(activity, screenName, null);
        }
    }

    public void trackScreen(Activity activity, int resId) {
        String screenName = context.getString(resId);

        trackScreen(activity, screenName);
    }
}
