/*
 * Robolectric tests of marketing consents and push notifications. They cover consent switches
 * saved when the settings screen closes, the push token attached to backend requests,
 * notifications built from a Firebase message or from a broadcast to the notification receiver,
 * and deep links opened from them or while logged out. The push helper builds the payloads with
 * title, body, deep link and id extras. The notification helper waits for exactly one shown
 * notification that differs from the one before. The tap helper sends a notification's content
 * intent and returns the activity it finally reaches.
 */
package de.melterel.android.app;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.FirebaseMessaging;

import de.melterel.android.AppTestCase;
import de.melterel.android.R;
import de.melterel.android.api.ApiCalls;
import de.melterel.android.deeplink.DeepLinkActivity;
import de.melterel.android.model.Consent;
import de.melterel.android.model.ConsentType;
import de.melterel.android.model.MarketingConsent;
import de.melterel.android.push.AcardoNotificationReceiver;
import de.melterel.android.push.FirebaseMessagingReceiver;
import de.melterel.server.BackendServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushJobsTest extends AppTestCase {

    @Test
    public void marketingConsentsAreSavedOnClose() {
        Fragment profile = openProfile(EMAIL);
        click(profile.requireView(), R.id.notifications);
        // top returns the fragment on top of the manager, here the notification settings the click
        // opened.
        View settings = top(profile.getParentFragmentManager()).requireView();
        // The switches reflect consents loaded from the server, so waiting until push is unchecked
        // waits for that load; email is expected on.
        waitFor("the saved consents", () -> !((CompoundButton) settings.findViewById(R.id.switch_push)).isChecked());
        assertTrue(((CompoundButton) settings.findViewById(R.id.switch_email)).isChecked());
        click(settings, R.id.switch_email);

        ViewGroup toolbar = settings.findViewById(R.id.toolbar);
        // Clicks every ImageButton child of the toolbar to close the screen, and the consents are
        // expected to be sent only after that.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // MarketingConsent's last value changes once the consents are sent; the server copy must
        // then show both email and push off.
        waitFor("the consents to be sent", () -> !MarketingConsent.Companion.getLastValue().isConsentAccepted(ConsentType.email_notification));
        Consent[] saved = fetch(new ApiCalls()::getMarketingConsent);
        assertFalse(new MarketingConsent(saved).isConsentAccepted(ConsentType.email_notification));
        assertFalse(new MarketingConsent(saved).isConsentAccepted(ConsentType.push_notification));
    }

    @Test
    public void pushTokenGoesWithEveryRequest() {
        logIn();
        launch(MainActivity.class, null);
        // This device's Firebase token must reach the backend user record after the launch.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        waitFor("the token", () -> BackendServer.user(EMAIL).contains(token));

        // A new token from the messaging service must go with the next API request, which
        // getUserData triggers; its callback does nothing.
        Robolectric.buildService(FirebaseMessagingReceiver.class).create().get().onNewToken("neues-geraet");
        new ApiCalls().getUserData((code, result, error) -> { });
        waitFor("the new token", () -> BackendServer.user(EMAIL).contains("neues-geraet"));
    }

    @Test
    public void firebasePushShowsANotificationThatOpensItsLink() {
        logIn();
        // The push reaches the messaging service as a start command. The second push must replace
        // the first notification, since notification waits for a single one that is not the first.
        Robolectric.buildService(FirebaseMessagingReceiver.class, push("melterel://cashback/3")).create().startCommand(0, 1);
        Notification first = notification(null);
        Robolectric.buildService(FirebaseMessagingReceiver.class, push("melterel://cashback/1")).create().startCommand(0, 1);
        tap(notification(first));
        // Launches the next started activity and waits for the second push's product to appear in
        // its content frame.
        View detail = launchStarted().findViewById(R.id.content_frame);
        waitForText(detail, R.id.text_product_name, "Knusper-Müsli: 1,00 € zurück");
    }

    @Test
    public void elvivioPushShowsANotificationThatOpensItsLink() {
        logIn();
        // The same payload sent as a broadcast to the other receiver must produce the same kind of
        // notification.
        app.sendBroadcast(push("melterel://cashback/3").setClass(app, AcardoNotificationReceiver.class));
        Notification first = notification(null);
        app.sendBroadcast(push("melterel://coupon/b-korn-kreuzberg/c-0005").setClass(app, AcardoNotificationReceiver.class));
        tap(notification(first));
        View detail = launchStarted().findViewById(R.id.content_frame);
        waitForText(detail, R.id.text_name, "Vollkornbrot");
    }

    @Test
    public void pushWithoutALinkOpensTheRunningApp() {
        logIn();
        launch(MainActivity.class, null);
        Robolectric.buildService(FirebaseMessagingReceiver.class, push(null)).create().startCommand(0, 1);
        // With MainActivity already running and no deep link, the tap must end in MainActivity.
        assertTrue(tap(notification(null)) instanceof MainActivity);
    }

    @Test
    public void linkWhileLoggedOutOpensTheOnboarding() {
        // Without a login the deep link activity finishes and starts the onboarding, and no second
        // activity may follow.
        DeepLinkActivity link = launch(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("melterel://cashback/1")));
        assertTrue(link.isFinishing());
        assertEquals(OnBoardingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Builds the push payload; passing null leaves the deep_link extra null.
     */
    private Intent push(String link) {
        return new Intent(app, FirebaseMessagingReceiver.class).putExtra("title", "Neu für dich")
                .putExtra("body", "Schau dir das Angebot an.").putExtra("deep_link", link).putExtra("id", "push-7");
    }

    /** The one notification shown, once it is another than the one before. */
    private Notification notification(Notification before) {
        ShadowNotificationManager manager = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Comparing by reference with before lets a test wait for a replacing notification.
        // Requiring a size of 1 also shows that the first was replaced, not added to.
        waitFor("the notification", () -> manager.size() == 1 && manager.getNotification(0) != before);
        Notification notification = manager.getNotification(0);
        assertEquals("Neu für dich", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Schau dir das Angebot an.", notification.extras.getString(Notification.EXTRA_TEXT));
        return notification;
    }

    /** Taps the notification: its tracking activity opens the notification's target, which is returned. */
    private Activity tap(Notification notification) {
        try {
            // send throws a checked exception, which is turned into an assertion failure.
            notification.contentIntent.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Two launches are needed: the first brings up the activity the intent started, and the
        // second brings up the one that activity starts.
        launchStarted();
        return launchStarted();
    }
}
