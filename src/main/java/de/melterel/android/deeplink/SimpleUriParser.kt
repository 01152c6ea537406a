/*
 * Base parser that accepts only URIs whose scheme and host exactly equal the given values, and
 * passes the path segments to the subclass.
 */
package de.melterel.android.deeplink

import android.content.Context
import android.content.Intent
import android.net.Uri

abstract class SimpleUriParser(protected val scheme: String, protected val host: String): UriParser {

    abstract fun getIntentFromPathSegments(context: Context, pathSegments: List<String>): Intent?

    final override fun getIntentFromUri(context: Context, uri: Uri): Intent? =
            if (scheme == uri.scheme && host == uri.host) {
                getIntentFromPathSegments(context, uri.pathSegments)
            } else null
}
