/*
 * Request body naming the acceptances to post, which default to tos and dpr.
 */
package de.melterel.android.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class AcceptanceModelPost : Serializable {

    @SerializedName("acceptances")
    var acceptances = arrayOf("tos", "dpr")
}
