package de.elvivio.cloud.notification;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.elvivio.events.EventEngine;

/**
 * Opened by a notification tap: records the opening of the notification, starts the wrapped
 * intent and finishes. Received and opened notifications are counted per id in the EventEngine
 * "Notifications".
 */
public class NotificationTrackingActivity extends Activity {

    private static final String EXTRA_TARGET = "de.elvivio.cloud.notification.TARGET";
    private static final String EXTRA_ID = "de.elvivio.cloud.notification.ID";

    public static Intent createWrappedIntent(Context context, Intent target, String notificationId) {
        return new Intent(context, NotificationTrackingActivity.class)
                .putExtra(EXTRA_TARGET, target)
                .putExtra(EXTRA_ID, notificationId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    static void track(Context context, String event, String notificationId) {
        new EventEngine(context, "Notifications").fireEvent(event + "/" + notificationId, 1);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        track(this, "opened", getIntent().getStringExtra(EXTRA_ID));
        Intent target = getIntent().getParcelableExtra(EXTRA_TARGET);
        try {
            if (target != null) {
                startActivity(target);
            }
        } catch (ActivityNotFoundException e) {
            // a target without a component (a tap meant to do nothing) starts nothing
        }
        finish();
    }
}
