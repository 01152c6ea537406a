/*
 * Declares an empty class with no members, state or behavior.
 */
package de.melterel.android.model

class ClickoutExternalSyntheticBackport0
