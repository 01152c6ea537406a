/*
 * Holds one deal's image URL and an optional link, serializable for passing around.
 */
package de.melterel.android.app.start

import java.io.Serializable

data class TopDeal(val image: String, val link: String?) : Serializable
