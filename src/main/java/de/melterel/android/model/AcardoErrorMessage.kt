/*
 * Pairs a numeric status with a message text describing an error.
 */
package de.melterel.android.model

data class AcardoErrorMessage(val status: Int, val message: String)
