/*
 * Success dialog that supplies a fixed German title and message to the ToInboxFragment layout and
 * its open-email button.
 */
package de.melterel.android.app.profile;

public class RegistrationSuccessFragment extends ToInboxFragment {
    @Override
    protected String getTitle() {
        return "Hurra!";
    }

    @Override
    protected String getMessage() {
        return "Deine Registrierung war erfolgreich.\n\nDu erhältst in Kürze einen Aktivierungslink über E-Mail. Viel Spaß beim Sparen!";
    }
}
