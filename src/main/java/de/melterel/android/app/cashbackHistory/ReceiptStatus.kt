/*
 * Lists the states a receipt moves through; toString returns a German label in place of the
 * constant name, and PAYOUT gets an empty label.
 */
package de.melterel.android.app.cashbackHistory

import java.io.Serializable

enum class ReceiptStatus : Serializable {
    SUBMITTED,
    REJECTED,
    ACCEPTED,
    PAYOUT;

    override fun toString(): String {
        return when (this) {
            SUBMITTED -> "In Prüfung"
            REJECTED -> "Abgelehnt"
            ACCEPTED -> "gutgeschrieben"
            PAYOUT -> ""
        }
    }
}
