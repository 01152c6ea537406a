package de.melterel.android.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Model class for API response
 * endpoint specific model class
 */
class SuccessMessageModelValue(
        @SerializedName("success_message")
        var successMessage: String?
) : Serializable
