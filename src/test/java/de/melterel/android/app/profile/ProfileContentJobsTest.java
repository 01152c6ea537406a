/*
 * Robolectric tests that drive the profile tab of MainActivity through its entries and check what
 * each screen shows and what reaches the backend. Each test starts from open, which launches a new
 * activity, selects the profile tab in the bottom navigation, taps one entry and returns the view
 * of the topmost fragment. The form tests fill the fields with fill, pick a salutation and press
 * send, then read the backend user's requests list. The page tests follow dialogs and a dialog
 * fragment to the URL their WebView loaded.
 */
package de.melterel.android.app.profile;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Switch;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.melterel.android.AppTestCase;
import de.melterel.android.R;
import de.melterel.android.app.MainActivity;
import de.melterel.android.app.components.CachingWebViewDialogFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ProfileContentJobsTest extends AppTestCase {

    /**
     * Set by open and kept so that a test can tap further entries on the same activity's window,
     * as the imprint, privacy and terms test does.
     */
    private MainActivity main;

    /** Taps the entry of the profile tab and returns the screen it opened. */
    private View open(int entry) {
        main = launch(MainActivity.class, null);
        click(main.findViewById(R.id.bottom_navigation), R.id.action_profile);
        click(main.getWindow().getDecorView(), entry);
        return top(main.getSupportFragmentManager()).getView();
    }

    /**
     * Fills every required field except the salutation, so a send still needs a radio click. The
     * email is a parameter so the validation test can pass a malformed address.
     */
    private void fill(View form, String email) {
        type(form, R.id.first_name_help_et, "Max");
        type(form, R.id.last_name_help_et, "Muster");
        type(form, R.id.email_help_et, email);
        type(form, R.id.subject_help_et, "Coupon");
        type(form, R.id.message_help_et, "Mein Coupon lässt sich nicht einlösen.");
    }

    /**
     * Called anew on each check, so the waitFor condition sees the backend state at that moment
     * rather than a list read once.
     */
    private JsonArray requests() {
        return backendUser().getAsJsonArray("requests");
    }

    @Test
    public void helpFormIsSent() {
        logIn();
        View form = open(R.id.help);
        assertEquals(app.getString(R.string.profile_section_help_text), text(form, R.id.title));
        // The same layout serves both forms: cardView3 is expected VISIBLE on the help screen and
        // GONE on the contact screen.
        assertEquals(View.VISIBLE, form.findViewById(R.id.cardView3).getVisibility());
        fill(form, EMAIL);
        // radio1 is expected to arrive as the man salutation; radio2 in the contact test arrives
        // as the woman salutation.
        click(form, R.id.radio1);
        click(form, R.id.send_help_bt);

        waitFor("the request", () -> requests().size() == 1);
        JsonObject request = requests().get(0).getAsJsonObject();
        assertEquals("FORM_HELP", request.get("formType").getAsString());
        assertEquals(app.getString(R.string.gender_man), request.get("salutation").getAsString());
        assertEquals("Mein Coupon lässt sich nicht einlösen.", request.get("message").getAsString());
        // settle runs before the dialog is read, so the confirmation shown after the send is the
        // latest dialog.
        settle();
        assertEquals("Vielen Dank für deine Nachricht! Wir melden uns so schnell wie möglich bei dir.",
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.upload_dialog_description_message));
    }

    @Test
    public void contactFormIsSentWithoutTheHelpSection() {
        logIn();
        View form = open(R.id.contact);
        assertEquals(app.getString(R.string.profile_section_contact_text), text(form, R.id.title));
        assertEquals(View.GONE, form.findViewById(R.id.cardView3).getVisibility());
        fill(form, EMAIL);
        click(form, R.id.radio2);
        click(form, R.id.send_help_bt);

        waitFor("the request", () -> requests().size() == 1);
        assertEquals("FORM_CONTACT", requests().get(0).getAsJsonObject().get("formType").getAsString());
        assertEquals(app.getString(R.string.gender_woman), requests().get(0).getAsJsonObject().get("salutation").getAsString());
    }

    @Test
    public void helpFormChecksItsFields() {
        logIn();
        View form = open(R.id.help);
        // With every field empty, the first error expected is on the first name field.
        click(form, R.id.send_help_bt);
        assertEquals(app.getString(R.string.empty_field_error_message), error(form, R.id.first_name_help_et));

        // The address has no dot after the @, so after the other fields are filled only the email
        // check fails.
        fill(form, "max.muster@example");
        click(form, R.id.send_help_bt);
        assertEquals(app.getString(R.string.input_field_email_error_invalid_email), error(form, R.id.email_help_et));

        type(form, R.id.email_help_et, EMAIL);
        click(form, R.id.send_help_bt);
        // With a valid email, only the salutation is missing. It is reported as a toast rather
        // than a field error, and the email error has been cleared.
        assertEquals(app.getString(R.string.gender_choose_error_message), ShadowToast.getTextOfLatestToast());
        assertNull(error(form, R.id.email_help_et));
        // settle runs before counting, so a request sent late would still be counted. Zero shows
        // that none of the three sends reached the backend.
        settle();
        assertEquals(0, requests().size());
    }

    @Test
    public void imprintPrivacyAndTermsShowTheirPages() {
        open(R.id.imprint);
        // The imprint opens as a plain dialog whose content view holds the WebView as its first
        // child.
        WebView imprint = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app.getString(R.string.imprint_url), shadowOf(imprint).getLastLoadedUrl());

        click(main.getWindow().getDecorView(), R.id.privacy);
        Dialog privacy = ShadowDialog.getLatestDialog();
        ViewGroup switches = privacy.findViewById(R.id.elvivio_privacy_services);
        assertEquals("acardo", ((Switch) switches.getChildAt(2)).getText().toString());
        // The policy link inside the privacy dialog opens another dialog, which then becomes the
        // latest one.
        click(privacy.getWindow().getDecorView(), R.id.elvivio_privacy_link);
        WebView policy = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app.getString(R.string.privacy_url), shadowOf(policy).getLastLoadedUrl());

        click(main.getWindow().getDecorView(), R.id.terms);
        // Terms open as a CachingWebViewDialogFragment rather than a plain dialog, so its WebView
        // is found through the fragment's view.
        Fragment terms = shown(main.getSupportFragmentManager(), CachingWebViewDialogFragment.class);
        assertEquals(app.getString(R.string.terms_url), shadowOf((WebView) terms.requireView().findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void savingsHistoryListsTheTransactions() {
        logIn();
        View history = open(R.id.savings);
        RecyclerView list = history.findViewById(R.id.list_savings);
        assertEquals(2, list.getAdapter().getItemCount());
        View first = list.getChildAt(0);
        // Only the first row shows the header with the total of 1,80 €. The first transaction
        // alone saved 1,30 € across two products, and the second row's header is GONE.
        assertEquals(View.VISIBLE, first.findViewById(R.id.header).getVisibility());
        assertEquals("Insgesamt gespart: 1,80 €", text(first, R.id.text_savings));
        assertEquals("Frischmarkt Mitte", text(first, R.id.text_branch_name));
        assertEquals("1,30 €", text(first, R.id.text_transaction_savings));
        assertEquals(2, ((ViewGroup) first.findViewById(R.id.container_products)).getChildCount());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.header).getVisibility());
    }
}
