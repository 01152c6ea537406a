/*
 * Checks the main screen's start page: the order and headers of its section list, the terms dialog
 * for an account that has not accepted it, leaving the page while the terms answer is still
 * pending, the turning top-deal carousel with its links and stored credit, and the
 * favourite-market and brochure sections. openStartPage, or the test itself, stores the section
 * list in the sections field. The row and list helpers then find a section's row in it and a
 * nested list inside that row.
 */
package de.melterel.android.app;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.elvivio.app.ApplicationPreferencesStore;
import de.melterel.android.AppTestCase;
import de.melterel.android.R;
import de.melterel.android.api.ApiCalls;
import de.melterel.android.app.cashbackHistory.ReceiptsData;
import de.melterel.android.app.start.BrochureAdapter;
import de.melterel.android.app.start.SectionAdapter;
import de.melterel.android.app.start.SectionType;
import de.melterel.android.app.start.StartBrochure;
import de.melterel.android.app.start.TopDeal;
import de.melterel.android.app.start.TopDealAdapter;
import de.melterel.android.app.profile.TermsDialog;
import de.melterel.android.model.AcceptanceModel;
import de.melterel.server.BackendServer;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartPageJobsTest extends AppTestCase {

    /**
     * The main screen's section list; null until openStartPage or a test assigns it.
     */
    private RecyclerView sections;

    private void openStartPage() {
        sections = launch(MainActivity.class, null).findViewById(R.id.list_sections);
    }

    /**
     * The caller's expected type picks findViewById's result type, so an id of another view class
     * fails with ClassCastException at the caller.
     */
    private static RecyclerView list(View row, int id) {
        return row.findViewById(id);
    }

    @Test
    public void startPageGreetsTheUserAndShowsTheSectionsInServerOrder() {
        logIn();
        openStartPage();

        List<SectionType> types = new ArrayList<>();
        // Types are read by adapter position, not from child views, so sections scrolled off
        // screen are counted too.
        for (int i = 0; i < sections.getAdapter().getItemCount(); i++) {
            types.add(((SectionAdapter) sections.getAdapter()).getItem(i).getType());
        }
        // The server order puts two favoriteMarket sections between the top deals and the cashback
        // section.
        assertEquals(List.of(SectionType.topDeals, SectionType.favoriteMarket, SectionType.favoriteMarket, SectionType.moreCashbacks,
                SectionType.moreBrochures, SectionType.partnerOffers), types);
        assertEquals("Hallo Max !", text(row(sections, SectionType.topDeals), R.id.text_salutation));
        assertEquals("Alle Cashback-Deals", text(row(sections, SectionType.moreCashbacks), R.id.text_section_header));
        assertEquals("Partnerangebote", text(row(sections, SectionType.partnerOffers), R.id.text_section_header));
    }

    @Test
    public void termsDialogOnTheStartPageRecordsTheAcceptance() {
        logIn(OTHER_EMAIL);
        openStartPage();

        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        View submit = terms.findViewById(R.id.submitBtn);
        ((CheckBox) terms.findViewById(R.id.checkBox2)).setChecked(true);
        assertFalse(submit.isEnabled());
        ((CheckBox) terms.findViewById(R.id.checkbox1)).setChecked(true);
        submit.performClick();
        waitFor("the terms to close", () -> !terms.isShowing());

        // The acceptance is read back from the backend, so dpr being true shows the answer was
        // sent and not only shown as checked.
        assertTrue(AppTestCase.<AcceptanceModel>fetch(new ApiCalls()::getAcceptance).getDpr());
    }

    @Test
    public void startPageLeftBeforeTheTermsAnswerLeavesNoCrash() {
        logIn(OTHER_EMAIL);
        // The second pass resets the backend first; the loop's flag names this as the session
        // having ended before the page left.
        for (boolean sessionEnded : new boolean[]{false, true}) {
            if (sessionEnded) {
                BackendServer.reset();
            }
            // The whole lifecycle from start to destroy runs inside BackendServer.hold, so the
            // page is gone before the terms answer arrives; settle then lets the late answer land
            // after destroy.
            BackendServer.hold(() -> start(MainActivity.class, null).pause().stop().destroy());
            settle();
            // No TermsDialog may be shown by the late answer; a crash while it lands would fail
            // the test with its exception.
            assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(TermsDialog.class::isInstance));
        }
    }

    @Test
    public void topDealsTurnAndOpenTheirLinksAndShowTheStoredCredit() {
        logIn();
        ApplicationPreferencesStore.getInstance().storeValue(ReceiptsData.CASHBACK_CREDIT_AMOUNT_KEY, 300);
        // start keeps the controller so the test can pause, stop and destroy the activity itself
        // at the end.
        ActivityController<MainActivity> main = start(MainActivity.class, null);
        sections = main.get().findViewById(R.id.list_sections);
        View topDeals = row(sections, SectionType.topDeals);

        assertEquals("3,00\u00a0€", ((TextView) topDeals.findViewById(R.id.cashback_credit)).getText().toString());
        RecyclerView deals = list(topDeals, R.id.list_items);
        Set<String> opened = new HashSet<>();
        // The carousel turns by itself. Each poll taps the deal shown first and checks that the
        // started intent carries that deal's link (both null if nothing started). It collects the
        // link and stops once two different links have opened. String.valueOf lets a null link
        // count as the text "null" in the set.
        waitFor("the carousel to bring both deals", () -> {
            View shown = deals.getChildAt(0);
            TopDeal deal = ((TopDealAdapter) deals.getAdapter()).getItem(deals.getChildAdapterPosition(shown));
            shown.performClick();
            // getNextStartedActivity consumes the intent, so each poll sees only the intent its
            // own tap started.
            Intent tab = shadowOf(app).getNextStartedActivity();
            assertEquals(deal.getLink(), tab == null ? null : tab.getDataString());
            opened.add(String.valueOf(deal.getLink()));
            return opened.size() == 2;
        });

        main.pause().stop().destroy();
        settle();
        // Duration.ZERO as the next scheduled time means the main looper has nothing queued, so no
        // carousel step survives the destroyed activity.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void favouriteMarketAndBrochureSectionsAreFilled() {
        logIn();
        ApplicationPreferencesStore.getInstance().storeValue(ReceiptsData.CASHBACK_CREDIT_AMOUNT_KEY, 300);
        openStartPage();
        View market = row(sections, SectionType.favoriteMarket);

        assertEquals("Torstraße 100\n10119 Berlin", text(market, R.id.text_address));
        assertEquals(2, list(market, R.id.list_coupons).getAdapter().getItemCount());
        // The login container is hidden because the session is logged in.
        assertEquals(View.GONE, market.findViewById(R.id.container_login).getVisibility());
        assertEquals("3,00\u00a0€", ((TextView) market.findViewById(R.id.cashback_credit)).getText().toString());
        assertTrue(market.findViewById(R.id.button_cashback_redemption).isEnabled());

        RecyclerView categories = list(row(sections, SectionType.moreBrochures), R.id.list_categories);
        assertEquals(2, categories.getAdapter().getItemCount());
        // findViewHolderForAdapterPosition returns null for a position that is not laid out; the
        // first category must already be on screen.
        RecyclerView first = list(categories.findViewHolderForAdapterPosition(0).itemView, R.id.list_items);
        // The cast expects the first item of the first category to be a StartBrochure; an item of
        // another type would throw ClassCastException.
        StartBrochure brochure = (StartBrochure) ((BrochureAdapter) first.getAdapter()).getItem(0);
        assertEquals("Lebensmittel", brochure.getCategory().getName());
    }
}
