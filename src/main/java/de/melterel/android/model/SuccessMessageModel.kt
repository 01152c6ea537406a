/*
 * Serializable wrapper around an optional success message value.
 */
package de.melterel.android.model

import java.io.Serializable

class SuccessMessageModel(var value: SuccessMessageModelValue?) : Serializable
