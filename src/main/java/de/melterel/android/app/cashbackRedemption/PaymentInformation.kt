/*
 * Holds optional bank payment details that Java serialization and Gson can carry; the enum's
 * single value is written to and read from JSON as ACCOUNT.
 */
package de.melterel.android.app.cashbackRedemption

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Locale

data class PaymentInformation(
    val paymentType: PaymentType?,
    val remittee: String?,
    val iban: String?,
    val bic: String?
) : Serializable {
    enum class PaymentType : Serializable {
        @SerializedName("ACCOUNT") BANK_ACCOUNT
    }

    fun isEmpty() = paymentType == null && remittee == null && iban == null && bic == null
    fun isNotEmpty() = !isEmpty()

    /**
     * Removes every space and upper-cases with the root locale, so "de12 ab" becomes "DE12AB"; the
     * other fields are copied unchanged.
     */
    fun trim() = copy(
        iban = iban?.replace(" ", "")?.toUpperCase(Locale.ROOT),
        bic = bic?.replace(" ", "")?.toUpperCase(Locale.ROOT)
    )
}
