package de.melterel.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import de.elvivio.app.ApplicationPreferencesStore;
import de.melterel.android.AppTestCase;
import de.melterel.android.R;
import de.melterel.android.api.ApiCalls;
import de.melterel.android.app.cashbackHistory.Receipt;
import de.melterel.android.app.cashbackHistory.ReceiptStatus;
import de.melterel.android.app.cashbackHistory.ReceiptsData;
import de.melterel.android.app.coupon.CashbackDetailFragment;
import de.melterel.android.app.coupon.LegacyCashbackDetailFragment;
import de.melterel.android.app.receiptUpload.ReceiptUploadFragment;
import de.melterel.android.app.start.SectionType;
import de.melterel.android.deeplink.DeepLinkActivity;
import de.melterel.server.BackendServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CashbackJobsTest extends AppTestCase {

    @Test
    public void cashbackDetailPagesThroughTheDeals() {
        View detail = openDeal(SectionType.moreCashbacks, 1).requireView();
        // Position 1 of the section reads as 2/3, because the counter is one-based.
        assertEquals("2/3", text(detail, R.id.text_position));

        ((ViewPager) detail.findViewById(R.id.list_detail)).setCurrentItem(0);
        settle();
        assertEquals("1/3", text(detail, R.id.text_position));
        View page = page(detail, "Knusper-Müsli: 1,00 € zurück");
        // Knusper-Müsli can still be redeemed twice. Zahncreme is at 0, and there the submit
        // button is disabled.
        assertEquals("Noch 2 Mal einlösbar", text(page, R.id.user_limit_text));
        // trim lets the disclaimer carry whitespace around its text.
        assertEquals("Nur ein Kassenbon pro Einkauf.", text(page, R.id.text_disclaimer).trim());
        assertEquals("Kassenbon hochladen", text(page, R.id.button_submit));

        ((ViewPager) detail.findViewById(R.id.list_detail)).setCurrentItem(2);
        settle();
        assertEquals("3/3", text(detail, R.id.text_position));
        assertEquals("Noch 0 Mal einlösbar", text(page(detail, "Zahncreme: 2,00 € zurück"), R.id.user_limit_text));
        assertFalse(page(detail, "Zahncreme: 2,00 € zurück").findViewById(R.id.button_submit).isEnabled());
    }

    @Test
    public void linkDealOpensItsLink() {
        View page = page(openDeal(SectionType.partnerOffers, 0).requireView(), "Getränkewelt online: 10 % Rabatt");
        assertEquals("Jetzt teilnehmen", text(page, R.id.button_submit));
        click(page, R.id.button_submit);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The whole URL is compared, so any change in the server's base address fails this check.
        assertEquals("http://localhost:18377/pages/shop", view.getDataString());
    }

    @Test
    public void cashbackLinkOpensTheDeal() {
        Activity host = openLink("melterel://cashback/3");
        View detail = host.findViewById(R.id.content_frame);
        // Cashback 3 is Zahncreme, whose limit is reached: the button reads "Limit erreicht" and
        // is disabled, and the products container stays gone.
        assertEquals("Zahncreme: 2,00 € zurück", text(detail, R.id.text_product_name));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.cashback_detail_main_container).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.container_products).getVisibility());
        // The end date is day.month.year, with two digits for day and month and a year of the form
        // 20dd.
        assertTrue(text(detail, R.id.item_cashback_end_date).matches("\\d\\d\\.\\d\\d\\.20\\d\\d"));
        assertEquals("Limit erreicht", text(detail, R.id.button_submit));
        assertFalse(detail.findViewById(R.id.button_submit).isEnabled());

        // Closing finishes the host, and the next started activity is MainActivity.
        click(detail, R.id.button_close);
        assertTrue(host.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void linkToAnUnknownCashbackShowsNoDeal() {
        View detail = openLink("melterel://cashback/99").findViewById(R.id.content_frame);
        // Unknown id 99 leaves the name empty while the loading circle is gone, so loading ends
        // even without a deal.
        assertEquals("", text(detail, R.id.text_product_name));
        assertEquals(View.GONE, detail.findViewById(R.id.loading_circle).getVisibility());
    }

    @Test
    public void cashbackLinkClosedBeforeItsAnswerLeavesNoCrash() {
        logIn();
        // The deep link launch and the dismissal of its LegacyCashbackDetailFragment both happen
        // inside hold. After settle, MainActivity is still started next, as after a normal close.
        BackendServer.hold(() -> {
            launch(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("melterel://cashback/3")));
            FragmentActivity host = (FragmentActivity) launchStarted();
            shown(host.getSupportFragmentManager(), LegacyCashbackDetailFragment.class).dismiss();
            settle();
        });
        settle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cameraScanIsRefusedWithoutALicence() {
        CashbackDetailFragment detail = openDeal(SectionType.moreCashbacks, 0);
        click(page(detail.requireView(), "Knusper-Müsli: 1,00 € zurück"), R.id.button_submit);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.bottom_sheet_camera_btn);

        // The upload fragment is shown while the "Hoppla!" alert refuses the scan and no activity
        // is started. The alert's positive button then removes the upload fragment.
        DialogFragment upload = shown(detail.getParentFragmentManager(), ReceiptUploadFragment.class);
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hoppla!", shadowOf(refusal).getTitle());
        assertEquals("Der Kassenbon konnte nicht verarbeitet werden. Bitte versuche es erneut.", shadowOf(refusal).getMessage());
        assertNull(shadowOf(app).getNextStartedActivity());
        refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(upload.isAdded());
    }

    @Test
    public void galleryReceiptIsUploaded() {
        CashbackDetailFragment detail = openDeal(SectionType.moreCashbacks, 0);
        click(page(detail.requireView(), "Knusper-Müsli: 1,00 € zurück"), R.id.button_submit);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.bottom_sheet_gallery_btn);
        DialogFragment upload = pick(detail);
        // Int_RatingScore is stored as 17 just before the upload, and the rating question is
        // expected after the upload succeeds.
        ApplicationPreferencesStore.getInstance().storeValue("Int_RatingScore", 17);
        click(upload.requireView(), R.id.button_upload_receipt);
        // The result dialog is found by its failure-message view rather than as the latest dialog,
        // because the rating alert can be shown after it.
        Dialog done = ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.receipt_dialog_message_failure) != null).findFirst().orElseThrow();
        waitFor("the upload", () -> done.findViewById(R.id.success_frame).getVisibility() == View.VISIBLE);
        waitFor("the rating question", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Gefällt dir die App?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        click(done.getWindow().getDecorView(), R.id.button_close);
        assertFalse(upload.isAdded());

        // The receipt is read back from the API: the last one must be SUBMITTED for promotion 1.
        List<Receipt> receipts = AppTestCase.<ReceiptsData>fetch(new ApiCalls()::getReceiptHistory).getReceipts();
        Receipt last = receipts.get(receipts.size() - 1);
        assertEquals(ReceiptStatus.SUBMITTED, last.getStatus());
        assertEquals(Long.valueOf(1), last.getPromotionId());
    }

    private Activity openLink(String link) {
        logIn();
        launch(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        Activity host = launchStarted();
        // The loading circle is also gone for an unknown id, as that test shows, so callers check
        // the content themselves.
        waitFor("the deal", () -> host.findViewById(R.id.loading_circle).getVisibility() == View.GONE);
        return host;
    }

    /** Taps a deal of the start page's section, as the user does. */
    private CashbackDetailFragment openDeal(SectionType type, int position) {
        logIn();
        MainActivity main = launch(MainActivity.class, null);
        RecyclerView sections = main.findViewById(R.id.list_sections);
        waitFor("the start page", () -> sections.getAdapter().getItemCount() > 0);
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // the position must be among the bound deals.
        RecyclerView deals = row(sections, type).findViewById(R.id.list_items);
        deals.findViewHolderForAdapterPosition(position).itemView.performClick();
        settle();
        return shown(main.getSupportFragmentManager(), CashbackDetailFragment.class);
    }

    /**
     * Answers the image chooser the app started with one photo of a receipt, as the gallery does;
     * returns the upload once it shows the photo.
     */
    static DialogFragment pick(Fragment opener) {
        FragmentActivity activity = opener.requireActivity();
        // getNextStartedActivityForResult takes the chooser request off the queue, so a second
        // pick needs a new request from the app.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The photo is a 60x100 bitmap filled with one colour and compressed to JPEG at quality 90
        // in memory.
        Bitmap photo = Bitmap.createBitmap(60, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFFEEEEEE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // Each opening of the URI gets a fresh stream over the same bytes, so the app can read it
        // more than once.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(jpeg.toByteArray()));
        // The chooser is answered with RESULT_OK and the URI as the intent's data.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        settle();
        DialogFragment upload = shown(opener.getParentFragmentManager(), ReceiptUploadFragment.class);
        // The upload button becomes enabled once the photo is in, and that is what the wait
        // detects.
        waitFor("the photo", () -> upload.requireView().findViewById(R.id.button_upload_receipt).isEnabled());
        return upload;
    }
}
