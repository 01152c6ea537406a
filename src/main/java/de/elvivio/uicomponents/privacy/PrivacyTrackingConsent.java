/*
 * Shows the privacy dialog only while a persisted confirmation flag is unset, and sets that flag
 * when the dialog is dismissed. The dialog is not cancelable, so back presses and outside taps
 * don't close it, which leaves its OK button as the way out.
 */
package de.elvivio.uicomponents.privacy;

import android.content.Context;

import de.elvivio.app.ApplicationPreferencesStore;

/** Asks for the tracking consent with the privacy switches until the user has confirmed once. */
public class PrivacyTrackingConsent {

    private static final String KEY_CONFIRMED = "PrivacyTrackingConsent_Confirmed";

    private final Context context;
    private final PrivacyServiceDescription[] services;
    private final String imprintUrl;
    private final String privacyUrl;

    public PrivacyTrackingConsent(Context context, PrivacyServiceDescription[] services, String imprintUrl, String privacyUrl) {
        this.context = context;
        this.services = services;
        this.imprintUrl = imprintUrl;
        this.privacyUrl = privacyUrl;
    }

    public void showConsentDialog() {
        // Defaults to false, so the first call shows the dialog and any call after a confirmation
        // returns without UI.
        if (ApplicationPreferencesStore.getInstance().loadValue(KEY_CONFIRMED, false)) {
            return;
        }
        PrivacyDialog dialog = new PrivacyDialog(context, services, privacyUrl, imprintUrl);
        dialog.setCancelable(false);
        // The flag is written on dismissal, not on show. If the dialog is never dismissed, the
        // next call asks again.
        dialog.setOnDismissListener(d -> ApplicationPreferencesStore.getInstance().storeValue(KEY_CONFIRMED, true));
        dialog.show();
    }
}
