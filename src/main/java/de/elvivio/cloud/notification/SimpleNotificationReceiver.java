/*
 * Turns each received broadcast's extras into an ElvivioNotification and passes it to
 * handleNotification. The overridable getters supply the title, the text, the default notification
 * sound and the channel id "default". trackNotificationReceived counts a receipt for the id.
 */
package de.elvivio.cloud.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import de.elvivio.cloud.push.ElvivioNotification;

/** Receives a push broadcast whose extras are the notification data and hands it to the subclass. */
public abstract class SimpleNotificationReceiver extends BroadcastReceiver {

    /**
     * Set on each onReceive before handleNotification, so the subclass and
     * trackNotificationReceived can use it; null before the first broadcast.
     */
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        handleNotification(new ElvivioNotification(intent.getExtras()));
    }

    protected abstract void handleNotification(ElvivioNotification notification);

    protected abstract int getSmallIcon(ElvivioNotification notification);

    /** The context of the broadcast being handled. */
    public Context getContext() {
        return context;
    }

    public String getChannelId() {
        return "default";
    }

    protected CharSequence getContentTitle(ElvivioNotification notification) {
        return notification.getTitle();
    }

    protected CharSequence getContentText(ElvivioNotification notification) {
        return notification.getText();
    }

    protected Uri getSound(ElvivioNotification notification) {
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    protected void trackNotificationReceived(String notificationId) {
        NotificationTrackingActivity.track(context, "received", notificationId);
    }
}
