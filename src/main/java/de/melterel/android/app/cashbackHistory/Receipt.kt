/*
 * Holds one receipt as Gson reads it: the id comes from the JSON key receipt_id, every other field
 * from its own name, and all of them may be null.
 */
package de.melterel.android.app.cashbackHistory

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.Date

data class Receipt(
    @SerializedName("receipt_id")
    val receiptId: Long?,
    val status: ReceiptStatus?,
    val rejectionReason: String?,
    val value: Int?,
    val promotionName: String?,
    val promotionId: Long?,
    val imageUrl: String?,
    val uploaded: Date?,
    val paymentStatus: String?,
    val dealTitle: String?
) : Serializable
