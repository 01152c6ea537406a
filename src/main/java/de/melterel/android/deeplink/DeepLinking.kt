/*
 * Keeps a registry of UriParser instances and resolves a URI by asking them in turn until one
 * returns an Intent.
 */
package de.melterel.android.deeplink

import android.content.Context
import android.content.Intent
import android.net.Uri

object DeepLinking : UriParser {

    const val SCHEME_COUPONPLATZ = "melterel"

    /**
     * Because this is a set, adding the same parser twice registers it only once.
     */
    private val uriParsers = mutableSetOf<UriParser>()

    @JvmStatic
    fun addUriParser(parser: UriParser) {
        uriParsers.add(parser)
    }

    @JvmStatic
    fun removeUriParser(parser: UriParser) {
        uriParsers.remove(parser)
    }

    /**
     * mutableSetOf keeps insertion order, so earlier-registered parsers win ties; an empty
     * registry or no match yields null.
     */
    override fun getIntentFromUri(context: Context, uri: Uri): Intent? = uriParsers.firstNotNullOfOrNull { it.getIntentFromUri(context, uri) }
}
