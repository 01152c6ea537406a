/*
 * Robolectric tests of the profile and account flows against the test backend. They cover login
 * errors, the migration link, registration with field checks and mail activation, password reset
 * and change, personal and bank data, account deletion and logout. Tests open the profile or the
 * login gate through the shared test base and fill forms with type, click and the pickDate helper.
 * The UI is checked through shadows of dialogs and started intents. Server-side effects are
 * confirmed by fetching user data, payment information or a login token through ApiCalls, or by
 * reading BackendServer.
 */
package de.melterel.android.app;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import de.melterel.android.AppTestCase;
import de.melterel.android.R;
import de.melterel.android.api.ApiCalls;
import de.melterel.android.app.cashbackRedemption.PaymentInformation;
import de.melterel.android.app.profile.PasswordForgetFragment;
import de.melterel.android.app.profile.PasswordResetSuccessFragment;
import de.melterel.android.app.profile.RegistrationDialogFragment;
import de.melterel.android.app.profile.RegistrationSuccessFragment;
import de.melterel.android.app.profile.UpdatePasswordFragment;
import de.melterel.android.app.profile.UserDataFragment;
import de.melterel.android.model.LoginResponse;
import de.melterel.android.model.RegistrationData;
import de.melterel.android.model.UserData;
import de.melterel.android.util.DeviceUtils;
import de.melterel.server.BackendServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileJobsTest extends AppTestCase {

    /**
     * An address the backend does not know yet, used by the registration and activation tests.
     */
    private static final String NEW_EMAIL = "lena.neumann@example.de";

    /**
     * Fragment manager hosting the profile. It is set by personalData so that later lookups, such
     * as the password form, find fragments shown on it, and it is only valid after personalData
     * ran in the same test.
     */
    private FragmentManager main;

    /** Logs the user in and opens the personal data from the profile. */
    private View personalData(String email) {
        Fragment profile = openProfile(email);
        main = profile.getParentFragmentManager();
        // Clicking the personal entry must put a UserDataFragment on the same manager; shown
        // returns it so its view can be driven.
        click(profile.requireView(), R.id.personal);
        return shown(main, UserDataFragment.class).requireView();
    }

    /**
     * Opens the picker by clicking the field, sets today's day and month yearsAgo years back and
     * confirms. For example, yearsAgo 16 picks the same day sixteen years earlier. The final
     * settle lets the field's validation run before callers assert.
     */
    private static void pickDate(View root, int id, int yearsAgo) {
        root.findViewById(id).performClick();
        Calendar date = Calendar.getInstance();
        date.add(Calendar.YEAR, -yearsAgo);
        // The cast assumes the picker is the latest dialog right after the click; any other dialog
        // opened in between would fail it.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * Message text of the most recent alert dialog, where the tests expect server error messages
     * to appear.
     */
    private static String latestAlert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Logs in directly through the API. A null response means the credentials were refused, which
     * tests use to show that a password changed, an account is gone or an account is not active
     * yet.
     */
    private static String token(String email, String password) {
        LoginResponse login = fetch(h -> new ApiCalls().login(email, password, h));
        return login == null ? null : login.getToken();
    }

    @Test
    public void profileShowsGreetingCreditAndPayout() {
        View profile = openProfile(EMAIL).requireView();
        // The credit loads asynchronously, so the test waits for its formatted text before
        // checking the rest of the screen.
        waitFor("the credit", () -> text(profile, R.id.cashback_credit).equals("3,00 €"));

        assertEquals("Hallo Max", text(profile, R.id.text_salutation));
        assertTrue(profile.findViewById(R.id.button_cashback_redemption).isEnabled());
        assertTrue(profile.findViewById(R.id.container_personal).isShown());
        assertFalse(profile.findViewById(R.id.container_login).isShown());
    }

    @Test
    public void wrongPasswordShowsTheServerMessageAndKeepsTheGate() {
        View form = gate().requireView();
        type(form, R.id.edit_text_email, EMAIL);
        type(form, R.id.edit_text_password, "Falsch123");
        click(form, R.id.button_login);

        // The exact server text is shown, the session stays logged out and the login form stays
        // visible.
        assertEquals("E-Mail-Adresse oder Passwort ist falsch.", latestAlert());
        assertFalse(ApiCalls.isLoggedIn());
        assertTrue(form.isShown());
    }

    @Test
    public void migrationLinkOpensTheBrowserWithTheDeviceId() {
        click(gate().requireView(), R.id.login_facebook_text);

        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser URL must carry this device's id in the deviceIdentifier query parameter.
        assertEquals(new DeviceUtils().getDeviceId(app), browser.getData().getQueryParameter("deviceIdentifier"));
    }

    @Test
    public void registrationSendsTheFormAndAnnouncesTheActivationMail() {
        DialogFragment gate = gate();
        click(gate.requireView(), R.id.button_registration);
        View form = shown(gate.getParentFragmentManager(), RegistrationDialogFragment.class).requireView();
        ((Spinner) form.findViewById(R.id.spinner_salutation)).setSelection(1);
        type(form, R.id.edit_text_first_name, "Lena");
        type(form, R.id.edit_text_last_name, "Neumann");
        pickDate(form, R.id.text_view_birthday_picker, 30);
        type(form, R.id.edit_text_email, NEW_EMAIL);
        type(form, R.id.edit_text_password, "Sicher123");
        ((CheckBox) form.findViewById(R.id.checkbox_accept_agb)).setChecked(true);
        // Inside the held block the form is submitted and then dismissed. Only after the block and
        // a settle is the success screen expected, so the answer must still be handled once the
        // form is gone.
        BackendServer.hold(() -> {
            click(form, R.id.button_register);
            shown(gate.getParentFragmentManager(), RegistrationDialogFragment.class).dismiss();
            settle();
        });
        settle();

        View success = shown(gate.getParentFragmentManager(), RegistrationSuccessFragment.class).requireView();
        assertEquals("Hurra!", text(success, R.id.text_title));
        // The activation link exists, yet logging in is refused until it is followed.
        assertNotNull(BackendServer.confirmLink(NEW_EMAIL));
        assertNull(token(NEW_EMAIL, "Sicher123"));
    }

    @Test
    public void registrationFormChecksEachFieldAndTheServerRefusesAKnownAddress() {
        DialogFragment gate = gate();
        click(gate.requireView(), R.id.button_registration);
        View form = shown(gate.getParentFragmentManager(), RegistrationDialogFragment.class).requireView();
        View register = form.findViewById(R.id.button_register);
        // Each field gets a bad value, its error is checked and then corrected; errors appear
        // while typing, without a submit.
        type(form, R.id.edit_text_first_name, "Max");
        type(form, R.id.edit_text_last_name, "");
        assertEquals("Dies ist ein Pflichtfeld", error(form, R.id.edit_text_last_name));
        type(form, R.id.edit_text_last_name, "Mustermann");
        type(form, R.id.edit_text_email, "max.muster@example");
        assertEquals("Bitte gib eine gültige E-Mail Adresse ein", error(form, R.id.edit_text_email));
        type(form, R.id.edit_text_email, EMAIL);
        type(form, R.id.edit_text_password, "kurz");
        assertEquals("Mindestens 8 Zeichen, ohne Leerzeichen", error(form, R.id.edit_text_password));
        // A password containing a space is refused even though it has more than eight characters.
        type(form, R.id.edit_text_password, "Geheim 123");
        assertNotNull(error(form, R.id.edit_text_password));
        type(form, R.id.edit_text_password, PASSWORD);
        ((CheckBox) form.findViewById(R.id.checkbox_accept_agb)).setChecked(true);
        // A birth date 15 years back is refused and keeps the button disabled, while 16 years back
        // is accepted.
        pickDate(form, R.id.text_view_birthday_picker, 15);
        assertEquals("Dies ist ein Pflichtfeld", error(form, R.id.text_view_birthday_picker));
        assertFalse(register.isEnabled());
        pickDate(form, R.id.text_view_birthday_picker, 16);
        assertTrue(register.isEnabled());
        ((CheckBox) form.findViewById(R.id.checkbox_accept_agb)).setChecked(false);
        assertFalse(register.isEnabled());
        ((CheckBox) form.findViewById(R.id.checkbox_accept_agb)).setChecked(true);
        // Every field is valid locally, but EMAIL is already registered, so the server's refusal
        // appears as an alert and the form stays open.
        click(form, R.id.button_register);

        assertEquals("Diese E-Mail-Adresse ist bereits registriert.", latestAlert());
        assertTrue(form.isShown());
    }

    @Test
    public void activationLinkLogsTheNewUserIn() {
        // Registers the new account straight through the API, skipping the form; Date(0), the
        // epoch, serves as a birth date far in the past.
        RegistrationData data = new RegistrationData();
        data.setFirstName("Lena");
        data.setLastName("Neumann");
        data.setEmailAddress(NEW_EMAIL);
        data.setBirthdayDate(new Date(0));
        data.setPassword("Sicher123");
        AppTestCase.<Void>fetch(h -> new ApiCalls().register(data, h));

        // Opening the confirm link as an ACTION_VIEW intent on MainActivity must activate the
        // account and log it in, without finishing the activity.
        MainActivity main = launch(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(BackendServer.confirmLink(NEW_EMAIL))));
        waitFor("the login", ApiCalls::isLoggedIn);
        settle();

        assertTrue(ApiCalls.isLoggedIn());
        assertFalse(main.isFinishing());
        // The session belongs to the new account, checked by the first name the server returns.
        assertEquals("Lena", AppTestCase.<UserData>fetch(new ApiCalls()::getUserData).getFirstName());
    }

    @Test
    public void passwordResetWantsAValidKnownAddress() {
        DialogFragment gate = gate();
        click(gate.requireView(), R.id.button_password_lost);
        View form = shown(gate.getParentFragmentManager(), PasswordForgetFragment.class).requireView();
        // An address without a top-level domain keeps the reset button disabled and shows a field
        // error.
        type(form, R.id.edit_text_email, "niemand@example");
        assertFalse(form.findViewById(R.id.button_reset_password).isEnabled());
        assertNotNull(error(form, R.id.edit_text_email));
        type(form, R.id.edit_text_email, "niemand@example.de");
        click(form, R.id.button_reset_password);
        assertEquals("Zu dieser E-Mail-Adresse gibt es kein Konto.", latestAlert());

        // A known address leads to the success screen instead of an alert.
        type(form, R.id.edit_text_email, EMAIL);
        click(form, R.id.button_reset_password);
        assertNotNull(shown(gate.getParentFragmentManager(), PasswordResetSuccessFragment.class));
    }

    @Test
    public void personalDataShowsTheUserAndSavesTheBirthDate() {
        View data = personalData(OTHER_EMAIL);

        assertEquals("Erika", text(data, R.id.text_firstname));
        assertEquals(OTHER_EMAIL, text(data, R.id.text_email));
        pickDate(data, R.id.birthdate_text, 20);
        click(data, R.id.button_save);

        waitFor("the screen to close", () -> !data.isShown());
        // The expected day is computed the same way pickDate computes it. The picked day is
        // formatted in the default zone and the saved date in Europe/Berlin, so the check compares
        // calendar days rather than exact instants.
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.YEAR, -20);
        Date saved = AppTestCase.<UserData>fetch(new ApiCalls()::getUserData).getBirthDate();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        String picked = day.format(expected.getTime());
        day.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
        assertEquals(picked, day.format(saved));
    }

    @Test
    public void personalDataSendsOnlyValidChangesAndStaysOpenUntilAllAreSaved() {
        Fragment profile = openProfile(OTHER_EMAIL);
        click(profile.requireView(), R.id.personal);
        View data = shown(profile.getParentFragmentManager(), UserDataFragment.class).requireView();
        // A birth date ten years back disables saving. The valid bank data entered afterwards is
        // saved, but the birth date is not sent, as the null check below shows.
        pickDate(data, R.id.birthdate_text, 10);
        assertFalse(data.findViewById(R.id.button_save).isEnabled());
        data.findViewById(R.id.iban).performClick();
        type(data, R.id.empfanger_edit, "Erika Musterfrau");
        type(data, R.id.iban_edit, "DE89370400440532013000");
        type(data, R.id.bic_edit, "COBADEFFXXX");
        click(data, R.id.button_save);
        waitFor("the screen to close", () -> !data.isShown());
        // No error alert is left showing after the save.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(AppTestCase.<UserData>fetch(new ApiCalls()::getUserData).getBirthDate());

        click(profile.requireView(), R.id.personal);
        View again = shown(profile.getParentFragmentManager(), UserDataFragment.class).requireView();
        pickDate(again, R.id.birthdate_text, 20);
        again.findViewById(R.id.iban).performClick();
        type(again, R.id.empfanger_edit, "Erika Musterfrau");
        type(again, R.id.iban_edit, "DE89370400440532013000");
        // This short BIC passes the form but the server refuses it. The screen stays open, while
        // the valid birth date from the same save already reached the server.
        type(again, R.id.bic_edit, "COBADEF");
        click(again, R.id.button_save);
        // The latest alert stays the date picker until the refusal replaces it, so the test waits
        // for a dialog of another type.
        waitFor("the refusal", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof DatePickerDialog));
        assertEquals("Die BIC ist ungültig.", latestAlert());
        assertTrue(again.isShown());
        assertNotNull(AppTestCase.<UserData>fetch(new ApiCalls()::getUserData).getBirthDate());

        // After the alert is dismissed and the BIC fixed, a second save succeeds and closes the
        // screen.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        type(again, R.id.bic_edit, "COBADEFF");
        click(again, R.id.button_save);
        waitFor("the screen to close", () -> !again.isShown());
        assertEquals("COBADEFF", AppTestCase.<PaymentInformation>fetch(new ApiCalls()::getPaymentInformation).getBic());
    }

    @Test
    public void bankDataIsEditedWithTheBicLookedUp() {
        View data = personalData(EMAIL);
        assertEquals("DE89370400440532013000", text(data, R.id.iban));
        data.findViewById(R.id.iban).performClick();
        assertTrue(data.findViewById(R.id.container_iban_edit).isShown());

        type(data, R.id.empfanger_edit, "Max Mustermann");
        type(data, R.id.iban_edit, "DE02100500000054540403");
        // This IBAN fails the field check and shows an error.
        assertNotNull(error(data, R.id.iban_edit));
        // Lowercase letters and spaces are accepted here; the saved IBAN below is uppercase and
        // has no spaces.
        type(data, R.id.iban_edit, "de02 1005 0000 0054 5404 02");
        ((EditText) data.findViewById(R.id.iban_edit)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("the BIC", () -> text(data, R.id.bic_edit).equals("BELADEBEXXX"));
        click(data, R.id.button_save);

        waitFor("the screen to close", () -> !data.isShown());
        PaymentInformation saved = fetch(new ApiCalls()::getPaymentInformation);
        assertEquals("DE02100500000054540402", saved.getIban());
        assertEquals("BELADEBEXXX", saved.getBic());
    }

    @Test
    public void passwordChangeWantsASecureMatchingPassword() {
        // The password form is found on the manager that personalData stored in main.
        click(personalData(EMAIL), R.id.button_reset_password);
        View form = shown(main, UpdatePasswordFragment.class).requireView();
        type(form, R.id.edit_text_new_password, "kurz");
        assertFalse(form.findViewById(R.id.button_submit).isEnabled());
        type(form, R.id.edit_text_new_password, "Neues1234");
        // The confirmation differs from the new password, and the mismatch shows only after
        // submit, as a field error.
        type(form, R.id.edit_text_confirm_new_password, "Neues12345");
        click(form, R.id.button_submit);
        assertEquals("Die Passwörter stimmen nicht überein", error(form, R.id.edit_text_confirm_new_password));
        type(form, R.id.edit_text_confirm_new_password, "Neues1234");
        click(form, R.id.button_submit);

        // After the change the new password yields a token and the old one no longer does.
        waitFor("the new password", () -> token(EMAIL, "Neues1234") != null);
        assertNull(token(EMAIL, PASSWORD));
    }

    @Test
    public void deletingTheAccountNeedsTheSwitchAndRestartsTheApp() {
        click(personalData(EMAIL), R.id.btn_delete_account);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // The delete button stays disabled until the confirmation switch is on.
        assertFalse(dialog.findViewById(R.id.dialog_delete_account_button).isEnabled());
        ((SwitchCompat) dialog.findViewById(R.id.dialog_delete_account_switch)).setChecked(true);
        dialog.findViewById(R.id.dialog_delete_account_button).performClick();
        waitFor("the logout", () -> !ApiCalls.isLoggedIn());

        // Deletion restarts the app at the splash screen, and the old credentials no longer log
        // in.
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(token(EMAIL, PASSWORD));
    }

    @Test
    public void logoutClearsTheSessionAndRestartsTheApp() {
        click(openProfile(EMAIL).requireView(), R.id.logout_btn);
        waitFor("the logout", () -> !ApiCalls.isLoggedIn());

        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        // The restart clears the task, so no earlier screen stays below the splash screen.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
