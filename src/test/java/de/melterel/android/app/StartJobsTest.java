/*
 * Drives the app's start path as a user meets it: splash, onboarding pages, the non-cancelable
 * login gate, terms and the selection journey for a user without favourites, the bottom navigation
 * tabs, the restart on an expired session, and the block screen switched on by remote config. Each
 * test launches real activities through AppTestCase helpers. It then checks the intents the
 * application started, the views on screen and the state read back from the backend or the
 * preference store. Where one screen opens the next, the test reads the application's queue of
 * started intents and launches from it.
 */
package de.melterel.android.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import de.elvivio.app.ApplicationPreferencesStore;
import de.melterel.android.AppTestCase;
import de.melterel.android.R;
import de.melterel.android.api.ApiCalls;
import de.melterel.android.app.login.BlockingLoginDialogFragment;
import de.melterel.android.app.selection.SelectionJourneyContainerActivity;
import de.melterel.android.model.AcceptanceModel;
import de.melterel.android.model.Branch;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartJobsTest extends AppTestCase {

    @Test
    public void splashSyncsFavouritesThenOpensOnboarding() {
        // The splash runs with a logged-in session; the check of two favourites below expects that
        // session's favourites to have been synced.
        logIn();
        launch(SplashActivity.class, null);
        // peekNextStartedActivity leaves the intent in the queue, so the getNextStartedActivity on
        // the next assertion can still take it; polling with getNextStartedActivity would consume
        // it and that assertion would see null.
        waitFor("the onboarding", () -> shadowOf(app).peekNextStartedActivity() != null);

        assertEquals(OnBoardingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, Branch.getFavorites().size());
        assertNotNull(ApplicationPreferencesStore.getInstance().loadValue("fcm_token", null));
    }

    @Test
    public void onboardingPagesEndAtTheLoginGate() {
        OnBoardingActivity onboarding = launch(OnBoardingActivity.class, null);
        TextView next = onboarding.findViewById(R.id.elvivio_onboarding_next);
        // Two clicks page forward; after them the button shows the done text, so the click through
        // click() below is the one that ends onboarding.
        next.performClick();
        next.performClick();
        assertEquals(onboarding.getString(R.string.elvivio_onboarding_done), next.getText().toString());
        click(onboarding.getWindow().getDecorView(), R.id.elvivio_onboarding_next);

        // The gate is expected to be the first fragment in the manager; get(0) throws if
        // onboarding added none.
        Fragment gate = onboarding.getSupportFragmentManager().getFragments().get(0);
        assertTrue(gate instanceof BlockingLoginDialogFragment);
        // A gate that is not cancelable cannot be left with back or an outside touch, so login is
        // the only way on.
        assertFalse(((DialogFragment) gate).isCancelable());
    }

    @Test
    public void loginGateLogsInAndOpensTheMainScreen() {
        DialogFragment gate = gate();
        View form = gate.requireView();
        // The login button stays disabled until both fields are typed in.
        assertFalse(form.findViewById(R.id.button_login).isEnabled());
        type(form, R.id.edit_text_email, EMAIL);
        type(form, R.id.edit_text_password, PASSWORD);
        click(form, R.id.button_login);

        // getDialog returns null once the DialogFragment has been dismissed, so this waits for the
        // whole login to finish.
        waitFor("the gate to close", () -> gate.getDialog() == null);
        assertTrue(ApiCalls.isLoggedIn());
        Activity main = launchStarted();
        assertTrue(main instanceof MainActivity);
        assertNotNull(main.findViewById(R.id.bottom_navigation));
    }

    @Test
    public void userWithoutFavouritesAcceptsTermsAndMaySkipTheSelectionJourney() {
        DialogFragment gate = gate();
        Activity onboarding = gate.requireActivity();
        View form = gate.requireView();
        // OTHER_EMAIL is the account this test uses for a user without favourites; logging in with
        // it brings up the terms dialog checked below.
        type(form, R.id.edit_text_email, OTHER_EMAIL);
        type(form, R.id.edit_text_password, PASSWORD);
        click(form, R.id.button_login);

        Dialog terms = ShadowDialog.getLatestDialog();
        assertEquals("Hallo Erika,", text(terms.getWindow().getDecorView(), R.id.terms_dialog_salutation));
        ((CheckBox) terms.findViewById(R.id.checkbox1)).setChecked(true);
        // One checked box alone leaves submit disabled; only with both checked can the terms be
        // sent.
        assertFalse(terms.findViewById(R.id.submitBtn).isEnabled());
        ((CheckBox) terms.findViewById(R.id.checkBox2)).setChecked(true);
        terms.findViewById(R.id.submitBtn).performClick();
        waitFor("the journey", () -> shadowOf(app).peekNextStartedActivity() != null);

        assertFalse(terms.isShowing());
        // The journey's intent is kept so that receiveResult further down can hand the journey's
        // answer back to onboarding as if it had returned.
        Intent journeyIntent = shadowOf(app).peekNextStartedActivity();
        Activity journey = launchStarted();
        assertTrue(journey instanceof SelectionJourneyContainerActivity);
        assertNotNull(((Toolbar) journey.findViewById(R.id.toolbar)).getNavigationIcon());
        // Back on the journey's first step finishes it; a RESULT_CANCELED answer then counts as
        // skipping, and onboarding goes on to MainActivity.
        journey.onBackPressed();
        assertTrue(journey.isFinishing());
        shadowOf(onboarding).receiveResult(journeyIntent, Activity.RESULT_CANCELED, null);
        assertTrue(launchStarted() instanceof MainActivity);
        // dpr read back from the backend is true, so the accepted terms reached the server and not
        // only the dialog.
        assertTrue(AppTestCase.<AcceptanceModel>fetch(new ApiCalls()::getAcceptance).getDpr());
    }

    @Test
    public void bottomNavigationShowsEachTab() {
        logIn();
        MainActivity main = launch(MainActivity.class, null);
        // The start tab comes last, so the loop ends on the tab the main screen opens with.
        for (int tab : new int[]{R.id.action_brochure, R.id.action_profile, R.id.action_start}) {
            main.findViewById(tab).performClick();
            settle();
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                // Each tab's fragment is tagged with the string of its menu id; for every
                // fragment, it must be visible exactly when its tag matches the clicked tab.
                assertEquals(f.getTag().equals(String.valueOf(tab)), f.isVisible());
            }
        }
    }

    @Test
    public void expiredSessionLogsOutAndRestartsTheApp() {
        // The session's token is replaced before the main screen starts, so its first backend call
        // meets a session the server no longer accepts.
        ApiCalls.setToken("expired");
        MainActivity main = launch(MainActivity.class, null);
        waitFor("the logout", main::isFinishing);

        assertFalse(ApiCalls.isLoggedIn());
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK drops the old task, so back cannot return to the logged-out
        // main screen.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void remoteConfigBlocksTheAppWithAScreenThatCannotBeLeft() {
        logIn();
        // With enablePopup fetched as true, launching the main screen starts the blocking screen;
        // the finally block empties the values again so the later launch and other tests see no
        // popup.
        FirebaseRemoteConfig.setFetchedValues(Map.of("enablePopup", "true"));
        try {
            launch(MainActivity.class, null);
            Activity blocking = launchStarted();
            assertTrue(blocking instanceof BlockingDialog);

            blocking.onBackPressed();
            // Back must not finish the blocking screen; the only exit is a remote config without
            // the popup.
            assertFalse(blocking.isFinishing());
            click(blocking.getWindow().getDecorView(), R.id.blocking_dialog_device_token_text);
            ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
            // Tapping the token text puts the id on the clipboard; the shown text must end with
            // that same id, and a toast confirms the copy.
            String id = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
            assertTrue(text(blocking.getWindow().getDecorView(), R.id.blocking_dialog_device_token_text).endsWith(id));
            assertEquals("Device token copied", ShadowToast.getTextOfLatestToast());
        } finally {
            FirebaseRemoteConfig.setFetchedValues(Map.of());
        }
        launch(MainActivity.class, null);
        // With the remote values cleared, a fresh main screen starts no other activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
