/*
 * Two payout states; toString gives each one the label that the payout rows display.
 */
package de.melterel.android.app.cashbackHistory

import java.io.Serializable

enum class PaymentStatus : Serializable {
    PENDING,
    PAYED_OUT;

    /**
     * German display labels.
     */
    override fun toString(): String {
        return when (this) {
            PENDING -> "In Bearbeitung"
            PAYED_OUT -> "Ausgezahlt"
        }
    }
}
