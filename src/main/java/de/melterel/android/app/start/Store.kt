/*
 * Extends Branch with four serializable fields; the data-class equality and hashing cover only
 * these four constructor values.
 */
package de.melterel.android.app.start

import de.melterel.android.model.Branch
import java.io.Serializable

data class Store(
        @Suppress("UNUSED") val redemptionType: Int,
        @Suppress("UNUSED") val zoom: Float,
        @Suppress("UNUSED") val tan: String,
        @Suppress("UNUSED") val hint: String
) : Branch(), Serializable
