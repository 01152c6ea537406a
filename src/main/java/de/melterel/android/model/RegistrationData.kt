package de.melterel.android.model

import java.util.Date

/**
 * Body of the registration request, filled field by field by the form. salutation is null when
 * none is chosen and empty for "Divers"; identifier is the device id.
 */
class RegistrationData {
    var firstName: String? = null
    var lastName: String? = null
    var emailAddress: String? = null
    var birthdayDate: Date? = null
    var password: String? = null
    var salutation: String? = null
    var marketingConsent = false
    var identifier: String? = null
}
