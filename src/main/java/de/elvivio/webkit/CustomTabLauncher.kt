/*
 * Opens a web address in a Custom Tab with one toolbar colour and slide-in/slide-out animations.
 * String overloads parse to a Uri and delegate, and lambda overloads wrap the lambda in an
 * OnActivityResultCallback, so every call ends in one of the two Uri overloads. Both build the
 * intent in createCustomTabIntent. The Context path launches it directly. The ActivityStarter path
 * starts it for a result, so the callback receives the request code.
 */
package de.elvivio.webkit

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import de.elvivio.app.ActivityStarter
import de.melterel.android.R
import kotlin.jvm.JvmStatic

object CustomTabLauncher {

    @JvmStatic
    fun startCustomTab(context: Context, url: String) {
        startCustomTab(context, Uri.parse(url))
    }

    @JvmStatic
    fun startCustomTab(context: Context, uri: Uri) {
        createCustomTabIntent(context).launchUrl(context, uri)
    }

    fun startCustomTab(starter: ActivityStarter, url: String, resultCallback: (Int, Int, Intent?) -> Unit, requestCode: Int) {
        startCustomTab(starter, url, ActivityStarter.OnActivityResultCallback { code, resultCode, data ->
            resultCallback(code, resultCode, data)
        }, requestCode)
    }

    @JvmStatic
    fun startCustomTab(starter: ActivityStarter, url: String, resultCallback: ActivityStarter.OnActivityResultCallback, requestCode: Int) {
        startCustomTab(starter, Uri.parse(url), resultCallback, requestCode)
    }

    fun startCustomTab(starter: ActivityStarter, uri: Uri, resultCallback: (Int, Int, Intent?) -> Unit, requestCode: Int) {
        startCustomTab(starter, uri, ActivityStarter.OnActivityResultCallback { code, resultCode, data ->
            resultCallback(code, resultCode, data)
        }, requestCode)
    }

    @JvmStatic
    fun startCustomTab(starter: ActivityStarter, uri: Uri, resultCallback: ActivityStarter.OnActivityResultCallback, requestCode: Int) {
        // When the starter has no context, nothing is launched and the result callback is never
        // invoked.
        starter.context?.let { context ->
            val intent = createCustomTabIntent(context)
            // launchUrl is not used on this path, so the target must be set on the wrapped Intent
            // for startActivityForResultWithCallback to open it.
            intent.intent.data = uri
            starter.startActivityForResultWithCallback(resultCallback, intent.intent, requestCode)
        }
    }

    private fun createCustomTabIntent(context: Context): CustomTabsIntent {
        // The same colour goes to both the toolbar and the secondary toolbar, and is used as the
        // default scheme for every colour mode.
        val color = ContextCompat.getColor(context, R.color.white_01)
        val colorSchemeParams = CustomTabColorSchemeParams.Builder()
            .setToolbarColor(color)
            .setSecondaryToolbarColor(color)
            .build()
        // Start animations play when the tab opens and exit animations when it closes, each giving
        // the entering and leaving view.
        val builder = CustomTabsIntent.Builder().apply {
            setDefaultColorSchemeParams(colorSchemeParams)
            // The animation resources come from de.elvivio.http, not from the app's own R.
            setStartAnimations(context, de.elvivio.http.R.anim.slide_in_right, de.elvivio.http.R.anim.slide_out_left)
            setExitAnimations(context, de.elvivio.http.R.anim.slide_in_left, de.elvivio.http.R.anim.slide_out_right)
        }
        return builder.build()
    }
}
