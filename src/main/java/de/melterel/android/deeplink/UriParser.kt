/*
 * Contract for turning a URI into an Intent, or null when unhandled.
 */
package de.melterel.android.deeplink

import android.content.Context
import android.content.Intent
import android.net.Uri

interface UriParser {
    fun getIntentFromUri(context: Context, uri: Uri): Intent?
}
