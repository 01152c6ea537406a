/*
 * Full-screen dialog with switches for email and push marketing consent. The switches first show
 * the value cached in MarketingConsent.lastValue and are refreshed from the server when the fetch
 * returns OK. On dismiss, the current switch states are sent back. Only a successful save updates
 * the cache for the next launch, and a failed save shows an error dialog.
 */
package de.melterel.android.app.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import de.elvivio.http.HttpResult
import de.melterel.android.R
import de.melterel.android.api.ApiCalls
import de.melterel.android.api.ErrorResponse
import de.melterel.android.app.components.FullScreenDialogFragment
import de.melterel.android.model.Consent
import de.melterel.android.model.ConsentType
import de.melterel.android.model.MarketingConsent

class NotificationsFragment : FullScreenDialogFragment() {

    companion object {
        @JvmStatic
        fun createInstance() = NotificationsFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_notifications, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val emailSwitch: CompoundButton = view.findViewById(R.id.switch_email)
        val pushSwitch: CompoundButton = view.findViewById(R.id.switch_push)

        emailSwitch.isChecked = MarketingConsent.lastValue.isConsentAccepted(ConsentType.email_notification)
        pushSwitch.isChecked = MarketingConsent.lastValue.isConsentAccepted(ConsentType.push_notification)

        // A failed fetch leaves the cached states in place and shows nothing. A successful
        // response that arrives after the user has toggled a switch overwrites that toggle.
        ApiCalls().getMarketingConsent { httpStatus, response, error ->
            if (HttpResult.isStatusOK(httpStatus)) {
                val values = MarketingConsent(response)
                emailSwitch.isChecked =
                    values.isConsentAccepted(ConsentType.email_notification)
                pushSwitch.isChecked =
                    values.isConsentAccepted(ConsentType.push_notification)
            }
        }

        // On dismiss, both switch states are sent together in one MarketingConsent, even if
        // neither changed.
        setOnDismissListener {
            val consent = MarketingConsent(
                arrayOf(
                    Consent(
                        ConsentType.email_notification,
                        emailSwitch.isChecked
                    ),
                    Consent(
                        ConsentType.push_notification,
                        pushSwitch.isChecked
                    )
                )
            )
            ApiCalls().setMarketingConsent(consent) { httpStatus, response, error ->
                if (HttpResult.isStatusOK(httpStatus)) {
                    MarketingConsent.lastValue = consent // set last saved value for next fragment launch
                }else{
                    // The view's context is used here because the response can arrive after the
                    // dialog has already been dismissed.
                    ErrorResponse.showErrorDialog(view.context, error)
                }
            }
        }

    }
}
