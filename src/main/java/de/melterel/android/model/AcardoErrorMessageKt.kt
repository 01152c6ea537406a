@file:JvmName("AcardoErrorMessageKt")

package de.melterel.android.model

import de.elvivio.json.JsonUtils

/**
 * Reads the Acardo error text from the JSON carried in the throwable's message, if there is one.
 */

val Throwable?.acardoErrorMessage: String?
    get() = JsonUtils.readFromContent(this?.message, AcardoErrorMessage::class.java)?.message
