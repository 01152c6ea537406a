/*
 * Answers WebView geolocation prompts by requesting the fine-location permission through
 * PermissionHelper, then passing the outcome to the page's callback.
 */
package de.melterel.android.app.components

import android.Manifest
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import de.elvivio.app.ActivityStarter
import de.elvivio.context.PermissionHelper

class LocationAwareChromeClient(private val starter: ActivityStarter) : WebChromeClient() {
    companion object {
        private const val REQUEST_FINE_LOCATION = 8456
    }

    override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
        try {
            // A grant is retained for this origin, while a denial is not retained, so the page may
            // ask again.
            PermissionHelper.ensurePermission(
                starter,
                Manifest.permission.ACCESS_FINE_LOCATION,
                REQUEST_FINE_LOCATION,
                { callback.invoke(origin, true, true) },
                { callback.invoke(origin, false, false) }
            )
        } catch (e: Exception) {
            // failures of the permission request are ignored
        }

    }
}
