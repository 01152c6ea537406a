/*
 * Checks coupon details of favourite markets and coupon deep links. The tests cover paging and
 * code content, one coupon per redemption type, activation counts that last across openings, and
 * redeeming a single coupon. market fetches the start page through ApiCalls and picks the
 * favourite-market section whose first store has the given POS id. openCoupons shows
 * CouponDetailFragment directly for that store and its coupons. assertBarcode decodes the drawn
 * image with ZXing, so both format and content come from pixels rather than from the model.
 */
package de.melterel.android.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import de.melterel.android.AppTestCase;
import de.melterel.android.R;
import de.melterel.android.api.ApiCalls;
import de.melterel.android.app.coupon.CouponDetailFragment;
import de.melterel.android.app.start.Section;
import de.melterel.android.app.start.SectionType;
import de.melterel.android.app.start.StartPage;
import de.melterel.android.app.start.Store;
import de.melterel.android.deeplink.DeepLinkActivity;
import de.melterel.android.model.BranchInfo;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CouponJobsTest extends AppTestCase {

    @Test
    public void couponDetailPagesThroughTheMarketsCoupons() throws Exception {
        logIn();
        MainActivity main = launch(MainActivity.class, null);
        // Index 1 opens the second of two coupons, so the counter reads 2/2.
        View detail = openCoupons(main, market("b-frisch-mitte"), 1);

        assertEquals("2/2", text(detail, R.id.text_position));
        // The validity text reads "Gültig bis" followed by dd.mm.yyyy.
        assertTrue(text(detail, R.id.text_valid_until).matches("Gültig bis \\d\\d\\.\\d\\d\\.\\d{4}"));
        View page = page(detail, "Bio-Milch");
        assertEquals("Beim Kauf von 1 l Bio-Milch", text(page, R.id.text_condition));
        assertEquals("Zeige den QR-Code an der Kasse vor.", text(page, R.id.text_hint));
        assertBarcode(page, BarcodeFormat.QR_CODE, "4001234567891");
        // The QR coupon shows no code text under its image, unlike the EAN-13 coupon further down.
        assertEquals(View.GONE, page.findViewById(R.id.text_qr_code).getVisibility());

        ((ViewPager) detail.findViewById(R.id.list_detail)).setCurrentItem(0);
        settle();
        assertEquals("1/2", text(detail, R.id.text_position));
        // Knusper-Müsli's QR code holds two codes joined by a semicolon.
        assertBarcode(page(detail, "Knusper-Müsli"), BarcodeFormat.QR_CODE, "4000000000013;4000000000020");
    }

    @Test
    public void couponDetailShowsTheCodeOfEachRedemptionType() throws Exception {
        logIn();
        // market throws NoSuchElementException unless a favourite-market section exists for the
        // id, and the six ids stored here are the ones looked up below.
        favourites("b-frisch-mitte", "b-sonne-alex", "9f6ebe1e-30d2-4461-8854-6323d27d2d94", "b-korn-kreuzberg", "b-korn-potsdam", "b-getraenke-prenzlberg");
        MainActivity main = launch(MainActivity.class, null);

        View page = page(openCoupons(main, market("b-sonne-alex"), 0), "Zahncreme Frisch");
        assertBarcode(page, BarcodeFormat.EAN_13, "4007654321013");
        assertEquals("4007654321013", text(page, R.id.text_qr_code));
        assertBarcode(page(openCoupons(main, market("9f6ebe1e-30d2-4461-8854-6323d27d2d94"), 0), "Kaffeebohnen"), BarcodeFormat.AZTEC, "FM-AZTEC-2024");
        assertBarcode(page(openCoupons(main, market("b-korn-kreuzberg"), 0), "Vollkornbrot"), BarcodeFormat.QR_CODE, "KORN-BROT-50");
        assertBarcode(page(openCoupons(main, market("b-korn-potsdam"), 0), "Kaffee to go"), BarcodeFormat.DATA_MATRIX, "KORN-KAFFEE-1");
        page = page(openCoupons(main, market("b-getraenke-prenzlberg"), 0), "Mineralwasser Kiste");
        // This coupon uses a TAN: the code area is gone and 4711 is shown instead.
        assertEquals(View.GONE, page.findViewById(R.id.container_qr).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.container_tan).getVisibility());
        assertEquals("4711", text(page, R.id.text_tan));
    }

    @Test
    public void couponLinkOpensTheCouponToActivate() {
        View detail = openLink("melterel://coupon/b-frisch-mitte/c-0002");
        assertEquals("Bio-Milch", text(detail, R.id.text_name));
        assertEquals("0,30 €", text(detail, R.id.text_label));
        assertEquals("Aktivieren", text(detail, R.id.button_activate));

        // Activating sets the count to 1 and swaps the button for up and down buttons. One press
        // of up reaches 2 and disables up, so 2 is the maximum for this coupon.
        click(detail, R.id.button_activate);
        assertEquals("1", text(detail, R.id.text_activation_count));
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.button_activate).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.buttons_up_down).getVisibility());
        click(detail, R.id.button_up);
        assertEquals("2", text(detail, R.id.text_activation_count));
        assertFalse(detail.findViewById(R.id.button_up).isEnabled());

        Activity host = (Activity) detail.getContext();
        click(detail, R.id.button_close);
        assertTrue(host.isFinishing());
        // Opening the link again shows 2, so the count survives the closed host.
        assertEquals("2", text(openLink("melterel://coupon/b-frisch-mitte/c-0002"), R.id.text_activation_count));
    }

    @Test
    public void singleCouponIsRedeemedWithItsBarcode() throws Exception {
        View detail = openLink("melterel://coupon/b-sonne-alex/c-0003");
        assertEquals("Einlösen", text(detail, R.id.button_activate));
        // For this coupon the button reads "Einlösen" and opens a redemption dialog as the host's
        // second fragment.
        click(detail, R.id.button_activate);

        FragmentActivity host = (FragmentActivity) detail.getContext();
        View redeem = ((DialogFragment) host.getSupportFragmentManager().getFragments().get(1)).requireView();
        assertEquals("1 Coupons einlösen", text(redeem, R.id.text_redeem));
        assertEquals("Alexanderplatz 5\n10178 Berlin", text(redeem, R.id.text_address));
        assertBarcode(redeem, BarcodeFormat.EAN_13, "4007654321013");
        assertEquals("4007654321013", text(redeem, R.id.text_qr_code));
    }

    private View openLink(String link) {
        // The login is skipped when a session already exists, so a second openLink in one test
        // keeps it.
        if (!ApiCalls.isLoggedIn()) {
            logIn();
        }
        launch(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        View detail = launchStarted().findViewById(R.id.content_frame);
        // The wait ends once the name is filled in, which means the coupon has been loaded.
        waitFor("the coupon", () -> !text(detail, R.id.text_name).isEmpty());
        return detail;
    }

    private static Section market(String posId) {
        StartPage start = fetch(new ApiCalls()::getStartPage);
        // Only the first store of each section is compared with the POS id.
        return Arrays.stream(start.getSections())
                .filter(s -> s.getType() == SectionType.favoriteMarket && s.getStoreItems()[0].getPosId().equals(posId))
                .findFirst().orElseThrow();
    }

    /** Opens the coupon detail as a tap on a coupon of the favourite-market section does. */
    private static View openCoupons(FragmentActivity main, Section market, int index) {
        Store store = market.getStoreItems()[0];
        List<BranchInfo.Coupon> coupons = Arrays.asList(market.getCouponItems());
        // The branch is built from the store with only the chosen coupon, while the full list and
        // the index are passed alongside it.
        CouponDetailFragment detail = CouponDetailFragment.Companion.createInstance(store, BranchInfo.from(store, List.of(coupons.get(index))), coupons, index);
        detail.show(main.getSupportFragmentManager(), null);
        settle();
        return detail.requireView();
    }

    /** Reads the shown code back, with a white border around it as a scanner at the till sees it. */
    private static void assertBarcode(View root, BarcodeFormat format, String content) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) root.findViewById(R.id.image_qr)).getDrawable()).getBitmap();
        // A 100-pixel white border on every side gives stride = width + 200. For a 300x300 code,
        // the array is 500x500 and the code starts at offset 100*500 + 100.
        int width = bitmap.getWidth(), height = bitmap.getHeight(), border = 100, stride = width + 2 * border;
        int[] pixels = new int[stride * (height + 2 * border)];
        Arrays.fill(pixels, Color.WHITE);
        bitmap.getPixels(pixels, border * stride + border, stride, 0, 0, width, height);
        // TRY_HARDER makes ZXing search more thoroughly. If no code is found, decode throws, which
        // fails the test through throws Exception.
        Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(stride, height + 2 * border, pixels))), Map.of(DecodeHintType.TRY_HARDER, true));
        assertEquals(format, result.getBarcodeFormat());
        assertEquals(content, result.getText());
    }
}
