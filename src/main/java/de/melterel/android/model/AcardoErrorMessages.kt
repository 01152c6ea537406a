package de.melterel.android.model

/**
 * The message of the error body carried by the throwable, or null.
 */
fun getAcardoErrorMessage(error: Throwable?): String? = error.acardoErrorMessage
