/*
 * Describes a cashback contact of type RECEIPT or PAYMENT, with text, user, deal, receipt and
 * credit data. Snake_case JSON keys map through SerializedName, and only text and deviceIdentifier
 * can change after construction.
 */
package de.melterel.android.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class CashbackContactModel(
  val type: CashbackContactTypeModel?,
  var text: String?,
  @SerializedName("user_id") val userId: Long?,
  val dealTitle: String?,
  @SerializedName("receipt_id") val receiptId: Long?,
  @SerializedName("credit_id") val creditId: Long?,
  var deviceIdentifier: String?
) : Serializable {
  override fun toString(): String {
    return "CashbackContactModel(type=$type, text=$text, userId=$userId, dealTitle=$dealTitle, receiptId=$receiptId, creditId=$creditId, deviceIdentifier=$deviceIdentifier)"
  }
}
