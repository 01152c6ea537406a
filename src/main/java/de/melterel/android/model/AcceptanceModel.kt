/*
 * Holds two nullable acceptance flags and four optional texts, all null until assigned.
 */
package de.melterel.android.model

import java.io.Serializable

class AcceptanceModel : Serializable {
    var tos: Boolean? = null
    var dpr: Boolean? = null
    var salutation: String? = null
    var statement: String? = null
    var declarationIntro: String? = null
    var declarationOutro: String? = null
    /**
     * Lists all six fields and prints null for unset ones.
     */
    override fun toString(): String {
        return "AcceptanceModel(tos=$tos, dpr=$dpr, salutation=$salutation, statement=$statement, declarationIntro=$declarationIntro, declarationOutro=$declarationOutro)"
    }
}
