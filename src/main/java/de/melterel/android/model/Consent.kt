/*
 * Pairs one consent type with its accepted flag, which may be null.
 */
package de.melterel.android.model

import java.io.Serializable

data class Consent(
        val type: ConsentType,
        val accepted: Boolean?
) : Serializable
