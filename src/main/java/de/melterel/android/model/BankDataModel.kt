/*
 * Holds a mutable, nullable validity flag and BIC for bank data.
 */
package de.melterel.android.model

import java.io.Serializable

class BankDataModel(var isValid: Boolean?, var bic: String?) : Serializable {
    override fun toString(): String {
        return "BankDataModel(isValid=$isValid, bic=$bic)"
    }
}
