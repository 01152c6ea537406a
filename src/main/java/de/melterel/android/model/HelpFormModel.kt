package de.melterel.android.model

/**
 * Body of a help or contact request; formType is "FORM_HELP" or "FORM_CONTACT".
 */
class HelpFormModel(
    val formType: String,
    val salutation: String,
    val firstName: String,
    val lastName: String,
    val email: String,
    val deviceId: String?,
    val subject: String,
    val message: String
)
