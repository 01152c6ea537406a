/*
 * Clickout link with a URL and top and left values mapped from those JSON keys, plus width and
 * height.
 */
package de.melterel.android.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Clickout(
        val url: String,
        @SerializedName("top") val topRatio: Double,
        @SerializedName("left") val leftRatio: Double,
        val width: Double,
        val height: Double
): Serializable
