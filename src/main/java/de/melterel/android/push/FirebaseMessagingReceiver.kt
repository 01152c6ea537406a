/*
 * Receives Firebase Cloud Messaging data messages, turns each into a system notification, and
 * saves refreshed registration tokens. handleNotification reads the text, image URLs, deep link
 * and id from the data map. It then picks the activity a tap opens and wraps it in a
 * PendingIntent. Both images are fetched one after another on a background coroutine, and the push
 * is tracked and the notification posted only after both loads return.
 */
package de.melterel.android.push

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import de.elvivio.app.ApplicationPreferencesStore
import de.elvivio.cloud.notification.NotificationTrackingActivity
import de.elvivio.image.ImageTask
import de.elvivio.image.ImageUrlTask
import de.elvivio.image.SimpleImageTarget
import de.elvivio.preferences.PreferencesStore
import de.melterel.android.R
import de.melterel.android.app.MainActivity
import de.melterel.android.app.SplashActivity
import de.melterel.android.deeplink.DeepLinkActivity
import de.melterel.android.tracking.Tracking
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class FirebaseMessagingReceiver : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        handleNotification(message)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // The token is written under the same key to a named store and to the shared application
        // store, so readers of either store find the current token.
        PreferencesStore(applicationContext, "ElvivioPush_ParameterStore").storeData("fcm_token", token)
        ApplicationPreferencesStore.getInstance().storeData("fcm_token", token)
    }

    /**
     * Only the data payload is read. A missing key leaves its value null, and a null title or body
     * simply leaves that text out of the notification.
     */
    private fun handleNotification(remoteMessage: RemoteMessage) {
        val imageSmall = remoteMessage.data["imageSmall"]
        val imageLarge = remoteMessage.data["imageLarge"]
        val id = remoteMessage.data["id"]
        val deepLink = remoteMessage.data["deep_link"]
        val title = remoteMessage.data["title"]
        val body = remoteMessage.data["body"]

        val notificationManager =
            applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O on. Creating the same channel ID again on every
        // message does not reset settings the user changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(createChannel())
        }


        // In the foreground the tap brings up the running app.
        var intent = Intent(this, MainActivity::class.java)
        if (isAppInBackground) {
            intent = Intent(this, SplashActivity::class.java)
        }

        // A non-empty deep link wins over both activity choices above.
        if (!deepLink.isNullOrEmpty()) {
            intent = DeepLinkActivity.createIntentFromPush(this, Uri.parse(deepLink))
        }

        // Drop NEW_TASK and clear activities above the target
        intent.flags = intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK.inv() or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // The flags are set on the inner intent before it is wrapped for tracking, which happens
        // last.
        if (id != null) {
            intent = NotificationTrackingActivity.createWrappedIntent(this, intent, id)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes every push reuse one PendingIntent, whose
        // extras are replaced by the latest message. FLAG_ONE_SHOT lets it fire once.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext,
            0,
            intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val builder = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(getSmallIcon())
            .setColor(applicationContext.resources.getColor(R.color.blue_01))
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
        // handleNotification returns at once, while the builder is finished and posted from this
        // coroutine, so slow image downloads delay only the notification.
        CoroutineScope(Dispatchers.Default).launch {
            loadImageFromUrl(imageSmall)?.let {
                builder.setLargeIcon(it)
            }
            // bigLargeIcon(null) hides the large icon while the notification is expanded, so the
            // small image is not shown beside the big picture.
            loadImageFromUrl(imageLarge)?.let {
                builder.setStyle(
                    NotificationCompat.BigPictureStyle()
                        .bigPicture(it)
                        .bigLargeIcon(null)
                )
            }
            getSound()?.let {
                builder.setSound(it)
            }

            Tracking.trackPushReceived()
            // Every push shares notification ID 0, so a new message replaces the one still shown.
            notificationManager.notify(0, builder.build())
        }
    }

    private fun createChannel(): NotificationChannel {
        val notificationChannel =
            NotificationChannel(CHANNEL_ID, "Task", NotificationManager.IMPORTANCE_DEFAULT)
        notificationChannel.description = "Task Channel"
        return notificationChannel
    }

    /**
     * Turns the callback-based ImageUrlTask into a suspend call that resumes with whatever bitmap
     * the target receives, preferring a cached copy. A null result makes the caller skip that
     * image.
     */
    private suspend fun loadImageFromUrl(imageUrl: String?): Bitmap? {
        return suspendCoroutine<Bitmap?> { cont ->
            ImageUrlTask(object : SimpleImageTarget() {
                override fun handleImageBitmap(bitmap: Bitmap?) {
                    cont.resume(bitmap)
                }
            }, imageUrl ?: "")
                .setCacheReadPolicy(ImageTask.CacheReadPolicy.PREFER_CACHE)
                .run()
        }
    }

    private fun getSound(): Uri? {
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    }


    /**
     * Computed on each read. Any importance other than foreground, such as visible, counts as
     * background and sends the tap through SplashActivity.
     */
    private val isAppInBackground: Boolean
        get() {
            val myProcess = ActivityManager.RunningAppProcessInfo()
            ActivityManager.getMyMemoryState(myProcess)
            return myProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        }

    private fun getSmallIcon(): Int {
        return R.drawable.icon_1
    }

    companion object {
        private const val CHANNEL_ID = "default"
    }

}
