/*
 * Holds marketing consent flags per consent type and keeps the last known set in the application
 * preferences store, shared through the companion.
 */
package de.melterel.android.model

import de.elvivio.app.ApplicationPreferencesStore
import java.io.Serializable

data class MarketingConsent(val marketing_consents: Array<Consent>?) :
    Serializable {

    fun isConsentAccepted(type: ConsentType): Boolean {
        // A null array and a missing entry for the type both yield false; if a type appears twice,
        // the first match wins.
        return marketing_consents?.find { it.type == type }?.accepted ?: false
    }

    companion object {
        private const val KEY_LAST_VALUE = "MarketingConsentLastValue"

        private val defaultValue = MarketingConsent(
            arrayOf(
                Consent(ConsentType.email_notification, true),
                Consent(ConsentType.push_notification, true)
            )
        )

        /**
         * Reading before anything is stored returns the default, which accepts both email and push
         * notifications.
         */
        var lastValue: MarketingConsent
            get() {
                return ApplicationPreferencesStore.getInstance()
                    .loadData(KEY_LAST_VALUE, defaultValue)
            }
            set(value) {
                ApplicationPreferencesStore.getInstance().storeData(KEY_LAST_VALUE, value)
            }
    }
}
