/*
 * Cashback contact kinds; toString returns each constant's own name, the same as name().
 */
package de.melterel.android.model

import java.io.Serializable

enum class CashbackContactTypeModel : Serializable {
    RECEIPT,
    PAYMENT;

    override fun toString(): String {
        return when (this) {
            RECEIPT -> "RECEIPT"
            PAYMENT -> "PAYMENT"
        }
    }
}
