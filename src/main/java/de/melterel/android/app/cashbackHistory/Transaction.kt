package de.melterel.android.app.cashbackHistory

import java.io.Serializable
import java.util.Date

/**
 * One payout; amount is in cents.
 */
data class Transaction(
    val id: Long?,
    val amount: Int,
    val paymentStatus: PaymentStatus?,
    val date: Date?
) : Serializable
