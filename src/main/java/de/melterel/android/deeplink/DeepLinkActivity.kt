/*
 * Routes an incoming link to its target screen and then closes itself straight away. A push
 * notification starts it through createIntentFromPush, which puts the URI in an extra; otherwise
 * the intent's data string is used. Logged-in users are sent wherever DeepLinking resolves the
 * URI, and all other users are sent to OnBoardingActivity.
 */
package de.melterel.android.deeplink

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import de.elvivio.app.AppBaseActivity
import de.melterel.android.api.ApiCalls
import de.melterel.android.app.OnBoardingActivity
import de.melterel.android.tracking.Tracking

class DeepLinkActivity : AppBaseActivity() {
    companion object {
        private const val URI_FROM_NOTIFICATION_KEY = "UriFromNotification"

        @JvmStatic
        fun createIntentFromPush(context: Context, uri: Uri?): Intent =
                Intent(context, DeepLinkActivity::class.java).putExtra(URI_FROM_NOTIFICATION_KEY, uri ?: Uri.parse(""))
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        val newDeepLink = (intent.getParcelableExtra<Parcelable>(URI_FROM_NOTIFICATION_KEY) as? Uri)?.also {
            Tracking.trackPushOpened()
        }

        val intentFromUri = if (ApiCalls.isLoggedIn()) {
            val deepLink = newDeepLink ?: Uri.parse(intent.dataString)
            DeepLinking.getIntentFromUri(this, deepLink)
        } else {
            Intent(this, OnBoardingActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            }
        }

        // When no parser matches, getIntentFromUri returns null and nothing is started.
        intentFromUri?.let(this::startActivity)

        // The activity finishes on every path, whether or not another screen was started.
        finish()
    }
}
