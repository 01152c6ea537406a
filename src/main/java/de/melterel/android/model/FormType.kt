/*
 * Tells contact forms apart from help forms.
 */
package de.melterel.android.model

enum class FormType {
    FORM_CONTACT,
    FORM_HELP
}
