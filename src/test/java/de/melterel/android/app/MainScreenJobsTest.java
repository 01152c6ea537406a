/*
 * Robolectric tests of the main screen against the test backend. They cover the news tab's web
 * view and its outgoing links, the privacy consent dialog on the second launch, app-open events
 * sent only while tracking is on, and a rating prompt that is not shown again after rating. Each
 * test logs in first and drives activities through launch or start from the shared test base.
 * Results are read from the backend user's JSON or from Robolectric shadows of dialogs, web views
 * and started intents.
 */
package de.melterel.android.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;

import de.melterel.android.AppTestCase;
import de.melterel.android.R;
import de.melterel.android.api.ApiCalls;
import de.melterel.android.app.rating.RatingEvent;
import de.melterel.android.app.rating.RatingManager;
import de.melterel.android.app.start.SectionType;
import de.melterel.android.tracking.Tracking;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenJobsTest extends AppTestCase {

    /**
     * Counts the backend user's events named APP_OPEN. The events array is read again on each
     * call, so this can be polled inside waitFor until the count reaches a target.
     */
    private static long appOpens() {
        int n = 0;
        for (JsonElement e : backendUser().getAsJsonArray("events")) {
            if (e.getAsJsonObject().get("eventName").getAsString().equals("APP_OPEN")) n++;
        }
        return n;
    }

    @Test
    public void newsTabShowsTheNewsPageWithTheSession() {
        logIn();
        MainActivity main = launch(MainActivity.class, null);
        click(main.findViewById(R.id.bottom_navigation), R.id.action_news);
        WebView news = main.findViewById(R.id.webview);
        assertEquals(app.getString(R.string.news_web_url), shadowOf(news).getLastLoadedUrl());
        // The page must be loaded with the same Authorization header the API calls send, so the
        // news page sees the logged-in session.
        assertEquals(ApiCalls.createHeaders().get("Authorization"), shadowOf(news).getLastAdditionalHttpHeaders().get("Authorization"));

        // Simulates a link tap inside the page, which must leave the web view and start an
        // external ACTION_VIEW intent for that URL.
        shadowOf(news).getWebViewClient().shouldOverrideUrlLoading(news, "https://example.de/angebot");
        Intent link = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.de/angebot", link.getDataString());
    }

    @Test
    public void consentDialogOnTheSecondStartSwitchesTrackingOff() {
        logIn();
        launch(MainActivity.class, null);
        // The first start shows no dialog at all; consent is asked only from the second launch on.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        launch(MainActivity.class, null);
        Dialog consent = ShadowDialog.getLatestDialog();
        ViewGroup switches = consent.findViewById(R.id.elvivio_privacy_services);
        assertEquals(3, switches.getChildCount());
        ((Switch) switches.getChildAt(2)).performClick();
        click(consent.getWindow().getDecorView(), R.id.elvivio_privacy_ok);

        // Tracking is JSON null at the backend until an answer arrives, so waiting for a non-null
        // value waits for the consent result.
        waitFor("tracking off at the backend", () -> !backendUser().get("tracking").isJsonNull());
        assertFalse(backendUser().get("tracking").getAsBoolean());
        assertFalse(consent.isShowing());
        // Event count after consent; the next launch and the brochure tab click must leave it
        // unchanged, because nothing may be tracked while tracking is off.
        int events = backendUser().getAsJsonArray("events").size();
        MainActivity main = launch(MainActivity.class, null);
        // Still one dialog in total, so the third launch does not ask for consent again.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        RecyclerView categories = row(main.findViewById(R.id.list_sections), SectionType.moreBrochures).findViewById(R.id.list_categories);
        // Checks that the brochures section rendered items, so the unchanged event count below
        // does not come from an empty screen.
        assertTrue(((RecyclerView) row(categories, 0).findViewById(R.id.list_items)).getChildCount() > 0);
        click(main.findViewById(R.id.bottom_navigation), R.id.action_brochure);
        assertEquals(events, backendUser().getAsJsonArray("events").size());
    }

    @Test
    public void appOpenIsSentOnlyWhileTrackingIsOn() {
        logIn();
        ActivityController<MainActivity> main = start(MainActivity.class, null);
        // The first resume sends one app open. Pausing, stopping, starting and resuming again
        // simulates a return to the app and must send a second.
        waitFor("the app open event", () -> appOpens() == 1);

        main.pause().stop();
        main.start().resume();
        waitFor("the second app open event", () -> appOpens() == 2);

        Tracking.getAcardoTracking().setEnabled(false);
        main.pause().stop();
        main.start().resume();
        // With tracking disabled there is no event to wait for, so settle drains pending work
        // before the count is checked to be still 2.
        settle();
        assertEquals(2, appOpens());
    }

    @Test
    public void ratingPromptAppearsAtTheThresholdAndNotAfterRating() {
        logIn();
        // Nineteen raised app-open scores before the launch set the score so that this launch
        // shows the prompt.
        for (int i = 0; i < 19; i++) RatingManager.increaseScore(RatingEvent.APP_OPEN);
        MainActivity main = launch(MainActivity.class, null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.rating_message), shadowOf(prompt).getMessage().toString());

        // Accepting the prompt must start the store page for this package through a market: URI.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());

        for (int i = 0; i < 19; i++) RatingManager.increaseScore(RatingEvent.APP_OPEN);
        launch(MainActivity.class, null);
        // The latest alert dialog is still the first prompt, so no new prompt appeared after
        // rating, despite another nineteen increments.
        assertEquals(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }
}
