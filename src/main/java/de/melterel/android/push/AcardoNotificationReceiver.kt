/*
 * Builds and posts a system notification for each incoming push message. handleNotification reads
 * image URLs from the message data and ensures the channel exists. It prepares a tap intent, which
 * is wrapped for tracking when the message has an id. It then finishes on a background coroutine,
 * where loadImageFromUrl suspends until each image callback arrives before the notification is
 * built and shown.
 */
package de.melterel.android.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import androidx.core.app.NotificationCompat
import de.elvivio.cloud.notification.NotificationTrackingActivity
import de.elvivio.cloud.notification.SimpleNotificationReceiver
import de.elvivio.cloud.push.ElvivioNotification
import de.elvivio.image.ImageTask
import de.elvivio.image.ImageUrlTask
import de.elvivio.image.SimpleImageTarget
import de.melterel.android.R
import de.melterel.android.deeplink.DeepLinkActivity
import de.melterel.android.tracking.Tracking
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class AcardoNotificationReceiver : SimpleNotificationReceiver() {

    override fun handleNotification(notification: ElvivioNotification) {
        // The small image URL becomes the large icon and the large one the expanded picture; a
        // value that is not a string counts as absent.
        val bigIconUrl = notification.dataMap["imageSmall"] as? String
        val bigImageUrl = notification.dataMap["imageLarge"] as? String
        notification.id?.let { trackNotificationReceived(it) }

        val notificationManager = context
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // create channel for android O
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Re-creating an existing channel id is accepted by the platform, so this can run for
            // every message.
            notificationManager.createNotificationChannel(createChannel())
        }

        var intent = DeepLinkActivity.createIntentFromPush(context, notification.link)
        intent = intent.apply {
            // Strips NEW_TASK from the deep link intent's flags and adds CLEAR_TOP, so activities
            // above an existing target instance in the task are closed.
            flags = flags and Intent.FLAG_ACTIVITY_NEW_TASK.inv()
            flags = flags or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // if it is null show a normal notification
        notification.id?.let {
            intent = NotificationTrackingActivity.createWrappedIntent(context, intent, it)
        }

        // Request code 0 with UPDATE_CURRENT means a new push refreshes the extras of the previous
        // pending intent, and ONE_SHOT lets it fire only once.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT)

        val builder = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(getSmallIcon(notification))
                .setColor(context.resources.getColor(R.color.blue_01))
                .setContentTitle(getContentTitle(notification))
                .setContentText(getContentText(notification))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)

        // Image loading waits on callbacks, so building and posting run off the caller's thread in
        // a scope not bound to any lifecycle.
        CoroutineScope(Dispatchers.Default).launch {
            loadImageFromUrl(bigIconUrl)?.let { builder.setLargeIcon(it) }

            loadImageFromUrl(bigImageUrl)?.let {
                // Passing null to bigLargeIcon hides the large icon while the picture is expanded.
                builder.setStyle(
                        NotificationCompat.BigPictureStyle()
                                .bigPicture(it)
                                .bigLargeIcon(null)
                )
            }

            // handle sound
            getSound(notification)?.let { builder.setSound(it) }
            Tracking.trackPushReceived()
            // Id 0 is used every time, so each push replaces the one shown before.
            notificationManager.notify(0, builder.build())
        }
    }

    private suspend fun loadImageFromUrl(url: String?): Bitmap? {
        // Resumes with whatever the image target delivers, which is null when there is no bitmap.
        return suspendCoroutine { continuation ->
            val target: SimpleImageTarget = object : SimpleImageTarget() {
                override fun handleImageBitmap(bitmap: Bitmap?) {
                    continuation.resume(bitmap)
                }
            }
            // a missing url is passed on as an empty string
            ImageUrlTask(target, url ?: "").setCacheReadPolicy(ImageTask.CacheReadPolicy.PREFER_CACHE).run()
        }
    }

    /**
     * Every push is posted to this one default-importance channel under the shared channelId.
     */
    private fun createChannel(): NotificationChannel {
        val name: CharSequence = "Task"
        val description = "Task Channel"

        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val channel = NotificationChannel(channelId, name, importance)
        channel.description = description
        return channel
    }

    override fun getSmallIcon(notification: ElvivioNotification): Int = R.drawable.icon_1
}
