/*
 * One brochure page: image URL from JSON key image, plus optional clickouts.
 */
package de.melterel.android.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class BrochurePage(
        @SerializedName("image") val imageUrl: String,
        val clickouts: Array<Clickout>?
): Serializable
