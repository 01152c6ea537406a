package de.melterel.android.app.cashbackHistory

import java.io.Serializable

/**
 * The user's receipts with the credit (balance) and the total paid out so far, both in cents.
 */
data class ReceiptsData(
    val balance: Int?,
    val savedTotal: Int?,
    val melterelUserId: Long?,
    val receipts: List<Receipt>?
) : Serializable {
    companion object {
        /**
         * Preference key of the last known balance in cents.
         */
        const val CASHBACK_CREDIT_AMOUNT_KEY = "Int_CashbackCreditAmount"
    }
}
