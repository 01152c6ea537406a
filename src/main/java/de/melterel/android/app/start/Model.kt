package de.melterel.android.app.start

import java.io.Serializable

/**
 * Brochure category; brochures are grouped by its name.
 */
data class Category(val name: String) : Serializable
