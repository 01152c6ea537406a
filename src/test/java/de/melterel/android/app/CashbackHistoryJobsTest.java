/*
 * Exercises the cashback history screens reached from the profile. They cover the receipt list
 * with its status rows, re-upload and contact form, and the payout list with refresh. They also
 * cover closing the history early, an ended session, and the payout forms for new and saved bank
 * data. openHistory and tab open the profile, click the history entry and select a tab of
 * CashbackHistoryMainFragment, returning the fragment in its content frame. Several tests change
 * backend state through ApiCalls with fetch before refreshing or submitting. The two accounts
 * differ: EMAIL shows 3,00 € credit and OTHER_EMAIL shows 0,50 €.
 */
package de.melterel.android.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import de.elvivio.adapter.BaseRecyclerAdapter;
import de.melterel.android.AppTestCase;
import de.melterel.android.R;
import de.melterel.android.api.ApiCalls;
import de.melterel.android.app.cashbackHistory.CashbackHistoryMainFragment;
import de.melterel.android.app.cashbackHistory.PaymentStatus;
import de.melterel.android.app.cashbackHistory.PayoutHistoryFragment;
import de.melterel.android.app.cashbackHistory.Receipt;
import de.melterel.android.app.cashbackHistory.ReceiptStatus;
import de.melterel.android.app.cashbackHistory.ReceiptsData;
import de.melterel.android.app.cashbackHistory.Transaction;
import de.melterel.android.app.cashbackRedemption.CashbackRedemptionWithPreviousPaymentFragment;
import de.melterel.android.app.cashbackRedemption.PaymentInformation;
import de.melterel.android.app.receiptUpload.ReceiptUploadData;
import de.melterel.server.BackendServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import static de.melterel.android.app.CashbackJobsTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CashbackHistoryJobsTest extends AppTestCase {

    /**
     * This is grouped in fours the way the user types it, and the check dialogs show it back the
     * same way. The saved payment data holds the ungrouped DE89370400440532013000.
     */
    private static final String IBAN = "DE89 3704 0044 0532 0130 00";

    @Test
    public void receiptHistoryListsTheReceiptsNewestFirst() {
        Fragment fragment = openHistory(0);
        View history = fragment.requireView();
        // The credit is checked at once, while the payout total is awaited with waitForText, so
        // the total may be filled in later than the credit.
        assertEquals("3,00 €", text(history, R.id.cashback_credit));
        waitForText(history, R.id.cashback_history_total_payout_text, "1,00 €");
        RecyclerView list = history.findViewById(R.id.list_savings);
        @SuppressWarnings("unchecked")
        List<Long> ids = ((BaseRecyclerAdapter<Receipt>) list.getAdapter()).getDataSet().stream().map(Receipt::getReceiptId).collect(Collectors.toList());
        // 106 comes before 105, so the list is not in ascending id order, and a sort by id would
        // fail this check.
        assertEquals(List.of(101L, 102L, 103L, 104L, 106L, 105L), ids);

        // Row 0 is under review, row 1 is rejected with its reason, and row 2 is accepted with
        // 1,00 € of which 1,00 € is already paid out.
        assertEquals("In Prüfung", text(row(list, 0), R.id.text_status));
        View rejected = row(list, 1);
        assertEquals("Abgelehnt", text(rejected, R.id.text_status));
        assertEquals("Auf dem Kassenbon ist das Produkt nicht zu erkennen.", text(rejected, R.id.item_cashback_history_reason));
        View accepted = row(list, 2);
        assertEquals("1,00 € gutgeschrieben", text(accepted, R.id.text_status));
        assertEquals("Bereits ausgezahlt: 1,00 €", text(accepted, R.id.cashback_payout));
        assertRowsShowTheirStatus(list);

        // A receipt is uploaded straight through ApiCalls, not the UI, with the Base64 of the
        // bytes of "%PDF-1.4" as its content. onRefresh then has to grow the list from six rows to
        // seven.
        AppTestCase.<Void>fetch(h -> new ApiCalls().uploadReceipt(new ReceiptUploadData("2", Base64.getEncoder().encodeToString("%PDF-1.4".getBytes())), h));
        ((SwipeRefreshLayout.OnRefreshListener) fragment).onRefresh();
        waitFor("the new receipt", () -> list.getAdapter().getItemCount() == 7);
        assertRowsShowTheirStatus(list);
    }

    /** Only a rejected receipt shows its reason, why and upload again; an accepted one has no contact icon, and the payout note is only on accepted and paid-out ones. */
    private static void assertRowsShowTheirStatus(RecyclerView list) {
        // Every adapter item is checked, so each position must yield a row view through row.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            @SuppressWarnings("unchecked")
            ReceiptStatus status = ((BaseRecyclerAdapter<Receipt>) list.getAdapter()).getItem(i).getStatus();
            boolean rejected = status == ReceiptStatus.REJECTED;
            // The index and status form each assertion's message, for example "1 REJECTED", so a
            // failure names the row.
            String where = i + " " + status;
            assertEquals(where, rejected, row.findViewById(R.id.item_cashback_history_reason).isShown());
            assertEquals(where, rejected, row.findViewById(R.id.text_why).isShown());
            assertEquals(where, rejected, row.findViewById(R.id.reupload).isShown());
            // The contact button shows for every status except ACCEPTED, including PAYOUT.
            assertEquals(where, status != ReceiptStatus.ACCEPTED, row.findViewById(R.id.button_contact_form).isShown());
            // The payout note shows only for ACCEPTED and PAYOUT.
            assertEquals(where, status == ReceiptStatus.ACCEPTED || status == ReceiptStatus.PAYOUT, row.findViewById(R.id.container_payout).isShown());
        }
    }

    @Test
    public void rejectedReceiptTellsWhyAndIsUploadedAgain() {
        Fragment history = openHistory(0);
        View rejected = row(history.requireView().findViewById(R.id.list_savings), 1);
        // The why dialog's message repeats the reason already shown in the row.
        click(rejected, R.id.text_why);
        AlertDialog why = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Dein Kassenbon wurde abgelehnt", shadowOf(why).getTitle());
        assertEquals("Auf dem Kassenbon ist das Produkt nicht zu erkennen.", shadowOf(why).getMessage());
        why.dismiss();

        // The first re-upload succeeds. Its result is then read from the API, not the screen,
        // where the last receipt must be SUBMITTED for promotion 2.
        Dialog upload = reupload(history, rejected);
        assertEquals(View.VISIBLE, upload.findViewById(R.id.success_frame).getVisibility());
        click(upload.getWindow().getDecorView(), R.id.button_close);
        List<Receipt> receipts = AppTestCase.<ReceiptsData>fetch(new ApiCalls()::getReceiptHistory).getReceipts();
        assertEquals(ReceiptStatus.SUBMITTED, receipts.get(receipts.size() - 1).getStatus());
        assertEquals(Long.valueOf(2), receipts.get(receipts.size() - 1).getPromotionId());

        // A second re-upload of the same row ends in the failure frame with its title hidden and
        // the message that all possible receipts for the promotion are already uploaded.
        upload = reupload(history, rejected);
        assertEquals(View.VISIBLE, upload.findViewById(R.id.failure_frame).getVisibility());
        assertEquals(View.GONE, upload.findViewById(R.id.receipt_dialog_title_failure).getVisibility());
        assertEquals("Du hast für diese Aktion schon alle möglichen Kassenbons hochgeladen.",
                text(upload.getWindow().getDecorView(), R.id.receipt_dialog_message_failure));
    }

    @Test
    public void contactFormSendsAQuestionAboutAReceipt() {
        Fragment history = openHistory(0);
        // Row 0 is the receipt under review, whose product name appears in the form's title.
        click(row(history.requireView().findViewById(R.id.list_savings), 0), R.id.button_contact_form);
        Dialog form = ShadowDialog.getLatestDialog();
        View content = form.getWindow().getDecorView();
        assertEquals("Frage zu: Knusper-Müsli: 1,00 € zurück", text(content, R.id.text_title));
        // Send stays disabled while the message is empty, so the later click only works because
        // text was typed first.
        assertFalse(content.findViewById(R.id.button_send).isEnabled());
        type(content, R.id.edit_text_message, "Wann wird mein Kassenbon geprüft?");
        click(content, R.id.button_send);
        // The form closing is what the wait detects; the toast is read only after that.
        waitFor("the message to be sent", () -> !form.isShowing());
        assertEquals("Danke! Deine Nachricht wurde gesendet.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void payoutHistoryListsThePayoutsAndRefreshes() {
        PayoutHistoryFragment payouts = (PayoutHistoryFragment) openHistory(1);
        View view = payouts.requireView();
        assertEquals("3,00 €", text(view, R.id.cashback_credit));
        // With 3,00 € credit shown, the redemption button is enabled.
        assertTrue(view.findViewById(R.id.button_cashback_redemption).isEnabled());
        RecyclerView list = view.findViewById(R.id.payout_history_rv);
        // The wait is on the adapter being set, not on a row count, so it also ends for an empty
        // list, as in the ended-session test.
        waitFor("the payouts", () -> list.getAdapter() != null);
        assertEquals("1,00 €", text(view, R.id.payout_sum));
        assertEquals("In Bearbeitung", text(row(list, 0), R.id.text_status));
        assertEquals("2,00 €", text(row(list, 0), R.id.text_amount));
        assertEquals("Ausgezahlt", text(row(list, 1), R.id.text_status));
        // Row 1, a paid-out payout, has its contact text in blue_01, which is resolved through the
        // app context for comparison.
        assertEquals(app.getColor(R.color.blue_01), ((TextView) row(list, 1).findViewById(R.id.button_contact_form)).getCurrentTextColor());

        // A 3,00 € payout is requested through the API. After onRefresh the list grows from two
        // rows to three, with the new payout on top.
        AppTestCase.<Void>fetch(h -> new ApiCalls().sendPayoutRequest(new PaymentInformation(PaymentInformation.PaymentType.BANK_ACCOUNT,
                "Max Mustermann", "DE89370400440532013000", "COBADEFFXXX"), h));
        payouts.onRefresh();
        waitFor("the refreshed list", () -> list.getAdapter().getItemCount() == 3);
        assertEquals("3,00 €", text(row(list, 0), R.id.text_amount));

        click(row(list, 0), R.id.button_contact_form);
        View form = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        type(form, R.id.edit_text_message, "Wann kommt meine Auszahlung?");
        click(form, R.id.button_send);
        // String.valueOf keeps the comparison working while getTextOfLatestToast still returns
        // null because no toast has shown yet.
        waitFor("the message to be sent", () -> "Danke! Deine Nachricht wurde gesendet.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void historyClosedBeforeItsAnswersLeavesNoCrash() {
        Fragment profile = openProfile(EMAIL);
        // The loop runs twice: first with the backend as it is, then after BackendServer.reset,
        // which the later test shows answers with the expired-session message.
        for (boolean sessionEnded : new boolean[]{false, true}) {
            if (sessionEnded) {
                BackendServer.reset();
            }
            // Opening the history, switching to the payout tab and dismissing the history dialog
            // all happen inside hold. After the outer settle the profile must have no child
            // fragments left.
            BackendServer.hold(() -> {
                click(profile.requireView(), R.id.history);
                tab(profile, 1);
                ((DialogFragment) profile.getChildFragmentManager().getFragments().get(0)).dismiss();
                settle();
            });
            settle();
            assertTrue(profile.getChildFragmentManager().getFragments().isEmpty());
        }
    }

    @Test
    public void historyOfAnEndedSessionShowsTheErrorInsteadOfCrashing() {
        Fragment profile = openProfile(EMAIL);
        // The reset comes before the click, so the history opens against it and shows the session
        // message in an alert. The payout tab still gets an adapter, with zero rows.
        BackendServer.reset();
        click(profile.requireView(), R.id.history);
        waitFor("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Deine Sitzung ist abgelaufen. Bitte melde dich erneut an.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        RecyclerView payouts = tab(profile, 1).requireView().findViewById(R.id.payout_history_rv);
        waitFor("the empty payouts", () -> payouts.getAdapter() != null);
        assertEquals(0, payouts.getAdapter().getItemCount());
    }

    @Test
    public void payoutWithNewBankData() {
        Fragment profile = openProfile(OTHER_EMAIL);
        // The 0,50 € shown here is checked later as an amount of 50, so API amounts are in cents.
        assertEquals("0,50 €", text(profile.requireView(), R.id.cashback_credit));
        Fragment form = openRedemption(profile);
        View view = form.requireView();
        assertEquals("Erika Musterfrau", text(view, R.id.edit_text_name));
        // Submit stays disabled while only the prefilled name is set, and is clicked once IBAN and
        // BIC are typed.
        assertFalse(view.findViewById(R.id.button_submit).isEnabled());
        type(view, R.id.edit_text_iban, IBAN);
        type(view, R.id.edit_text_bic, "COBADEFFXXX");
        click(view, R.id.button_submit);

        AlertDialog check = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation dialog shows the IBAN exactly as typed, with its spaces.
        assertEquals(IBAN, text(check.getWindow().getDecorView(), R.id.cashback_validation_iban));
        click(check.getWindow().getDecorView(), R.id.confirm_button);
        // finish_button is looked up in the dialog until it exists, which marks the payout answer
        // as arrived.
        waitFor("the payout", () -> check.findViewById(R.id.finish_button) != null);
        click(check.getWindow().getDecorView(), R.id.finish_button);
        // Finishing removes the form, the credit drops to 0,00 € and redemption becomes disabled.
        assertFalse(form.isAdded());
        waitForText(profile.requireView(), R.id.cashback_credit, "0,00 €");
        assertFalse(profile.requireView().findViewById(R.id.button_cashback_redemption).isEnabled());

        PaymentInformation saved = fetch(new ApiCalls()::getPaymentInformation);
        assertEquals("Erika Musterfrau", saved.getRemittee());
        assertEquals("DE89370400440532013000", saved.getIban());
        Transaction payout = AppTestCase.<Transaction[]>fetch(new ApiCalls()::getPayouts)[0];
        assertEquals(50, payout.getAmount());
        assertEquals(PaymentStatus.PENDING, payout.getPaymentStatus());
    }

    @Test
    public void bankDataFormChecksIbanAndBicAndShowsTheRefusal() {
        View form = openRedemption(openProfile(OTHER_EMAIL)).requireView();
        // Each row holds a field id, the text typed and the expected error, or null for none. The
        // IBAN cases fail for a changed last digit, for 21 characters and for country XX; lower
        // case with spaces passes. A 7-character BIC fails, as does one with a digit where the
        // country code goes; 8 characters pass.
        Object[][] checks = {
                {R.id.edit_text_name, " ", "Bitte gib den Kontoinhaber ein"},
                {R.id.edit_text_iban, "DE89370400440532013001", "Bitte gib eine gültige IBAN ein"},
                {R.id.edit_text_iban, "DE8937040044053201300", "Bitte gib eine gültige IBAN ein"},
                {R.id.edit_text_iban, "XX89370400440532013000", "Bitte gib eine gültige IBAN ein"},
                {R.id.edit_text_iban, "de89 3704 0044 0532 0130 00", null},
                {R.id.edit_text_bic, "COBADEF", "Bitte gib eine gültige BIC ein"},
                {R.id.edit_text_bic, "COBA1EFF", "Bitte gib eine gültige BIC ein"},
                {R.id.edit_text_bic, "COBADEFF", null},
        };
        for (Object[] check : checks) {
            type(form, (int) check[0], (String) check[1]);
            assertEquals(check[1].toString(), check[2], error(form, (int) check[0]));
            // Submit stays disabled through every row, even after a valid IBAN and BIC, because
            // the name is still a single space.
            assertFalse(form.findViewById(R.id.button_submit).isEnabled());
        }
        type(form, R.id.edit_text_name, "Erika Musterfrau");
        click(form, R.id.button_submit);

        View check = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        // The BIC is shown as the 8 characters typed, without the XXX branch part.
        assertEquals("COBADEFF", text(check, R.id.cashback_validation_bic));
        // A payout is sent through the API before confirm is clicked, so the confirm click gets
        // the no-credit refusal. The confirm button stays visible for another try.
        AppTestCase.<Void>fetch(h -> new ApiCalls().sendPayoutRequest(new PaymentInformation(PaymentInformation.PaymentType.BANK_ACCOUNT,
                "Erika Musterfrau", "DE89370400440532013000", "COBADEFFXXX"), h));
        click(check, R.id.confirm_button);
        waitForText(check, R.id.error_message, "Du hast derzeit kein Guthaben zum Auszahlen.");
        assertEquals(View.VISIBLE, check.findViewById(R.id.confirm_button).getVisibility());
    }

    @Test
    public void payoutWithSavedBankData() {
        Fragment profile = openProfile(EMAIL);
        Fragment saved = openRedemption(profile);
        // With saved bank data, redemption opens the variant that shows the stored name, IBAN and
        // BIC.
        assertTrue(saved instanceof CashbackRedemptionWithPreviousPaymentFragment);
        View view = saved.requireView();
        assertEquals("Max Mustermann", text(view, R.id.cashback_validation_name));
        assertEquals(IBAN, text(view, R.id.cashback_validation_iban));
        assertEquals("COBADEFFXXX", text(view, R.id.cashback_validation_bic));
        click(view, R.id.button_change_payment_info);
        // The change dialog is the topmost fragment of the profile's parent manager. Dismissing it
        // also removes the saved-data screen.
        DialogFragment change = (DialogFragment) top(profile.getParentFragmentManager());
        assertEquals("Zahlungsdaten ändern", text(change.requireView(), R.id.toolbar_title));
        assertEquals("Speichern und auszahlen", text(change.requireView(), R.id.button_submit));
        change.dismiss();
        settle();
        assertFalse(saved.isAdded());

        // A second opening submits directly with the saved data. The last payout is 300, the 3,00
        // € credit in cents.
        saved = openRedemption(profile);
        view = saved.requireView();
        click(view, R.id.button_submit);
        waitFor("the payout", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.finish_button) != null);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.finish_button);
        assertFalse(saved.isAdded());
        waitForText(profile.requireView(), R.id.cashback_credit, "0,00 €");
        Transaction[] payouts = fetch(new ApiCalls()::getPayouts);
        assertEquals(300, payouts[payouts.length - 1].getAmount());
    }

    /**
     * Only tab 0 waits for at least one receipt; other tabs return at once, so callers of tab 1 do
     * their own waiting.
     */
    private static Fragment openHistory(int tab) {
        Fragment profile = openProfile(EMAIL);
        click(profile.requireView(), R.id.history);
        Fragment shown = tab(profile, tab);
        if (tab == 0) {
            RecyclerView list = shown.requireView().findViewById(R.id.list_savings);
            waitFor("the receipts", () -> list.getAdapter().getItemCount() > 0);
        }
        return shown;
    }

    private static Fragment tab(Fragment profile, int tab) {
        // The history is the profile's first child fragment. After the tab is selected and
        // settled, the fragment now in its content frame is returned.
        Fragment history = profile.getChildFragmentManager().getFragments().get(0);
        assertTrue(history instanceof CashbackHistoryMainFragment);
        ((TabLayout) history.requireView().findViewById(R.id.tabs)).getTabAt(tab).select();
        settle();
        return history.getChildFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static Fragment openRedemption(Fragment profile) {
        click(profile.requireView(), R.id.button_cashback_redemption);
        return top(profile.getParentFragmentManager());
    }

    /** Uploads a photo from the gallery again for the receipt's promotion; answers the upload dialog. */
    private static Dialog reupload(Fragment history, View row) {
        // The steps run in this order: the row's re-upload button, the gallery choice in the
        // bottom sheet, pick answering the chooser, then the upload. The result dialog is awaited
        // until its loading frame is gone, which covers both success and failure.
        click(row, R.id.reupload);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.bottom_sheet_gallery_btn);
        click(pick(history).requireView(), R.id.button_upload_receipt);
        Dialog dialog = ShadowDialog.getLatestDialog();
        waitFor("the upload", () -> dialog.findViewById(R.id.loading_frame).getVisibility() == View.GONE);
        return dialog;
    }
}
