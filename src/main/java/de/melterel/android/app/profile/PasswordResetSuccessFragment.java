/*
 * Supplies the title and message that the inherited inbox screen shows after a password reset
 * request succeeds.
 */
package de.melterel.android.app.profile;

public class PasswordResetSuccessFragment extends ToInboxFragment {

    @Override
    protected String getMessage() {
        return "Du erhältst in Kürze einen Link per E-Mail.";
    }

    @Override
    protected String getTitle() {
        return "Passwort erfolgreich zurückgesetzt";
    }

}
