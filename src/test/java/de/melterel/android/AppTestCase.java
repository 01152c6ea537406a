package de.melterel.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import de.elvivio.http.APIResultHandler;
import de.elvivio.http.HttpResult;
import de.elvivio.http.api.ApiHelper;
import de.melterel.android.api.ApiCalls;
import de.melterel.android.model.Branch;
import de.melterel.server.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the jobs' tests: the app's own Application, the backend replacement from its seed, and
 * helpers that run the main looper while the app's requests come back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static final String EMAIL = "max.muster@example.de";
    protected static final String PASSWORD = "Geheim123";

    private static final List<ActivityController<?>> launched = new ArrayList<>();

    protected Application app;

    @Before
    public void startBackend() {
        BackendServer.start();
        BackendServer.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, two seconds of its clock, while the app's background work comes back. */
    protected static void settle() {
        for (int i = 0; i < 20; i++) {
            step();
        }
    }

    /** Runs the main looper until the condition holds; fails after about twenty seconds of its clock. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            step();
        }
        fail("Timed out waiting for " + what);
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(15);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Logs the seeded user in the way the login dialog does: the token from /login is stored. */
    protected static void logIn() {
        String[] token = new String[1];
        new ApiCalls().login(EMAIL, PASSWORD, (code, response, error) -> {
            assertTrue("login " + code, HttpResult.isStatusOK(code));
            token[0] = response.getToken();
        });
        waitFor("login", () -> token[0] != null);
        ApiCalls.setToken(token[0]);
    }

    /** Creates, starts and resumes the activity, then lets its first requests come back. */
    protected static <T extends Activity> ActivityController<T> start(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        launched.add(controller);
        settle();
        return controller;
    }

    protected static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        return start(activityClass, intent).get();
    }

    /**
     * Lets the test's last requests come back, then ends its activities as the system would, from
     * the state the test left each in, so their fragments stop listening for token changes, and lets
     * what they sent on ending come back within this test too.
     */
    @After
    public void destroyActivities() {
        finishRequests();
        for (ActivityController<?> controller : launched) {
            if (!controller.get().isDestroyed()) {
                controller.close();
            }
        }
        launched.clear();
        finishRequests();
    }

    /** Runs the main looper until no request of the app is on its way and their answers are handled. */
    private static void finishRequests() {
        waitFor("the app's requests", () -> Thread.getAllStackTraces().entrySet().stream()
                .noneMatch(thread -> thread.getKey().getName().equals("ApiHelper") && Arrays.stream(thread.getValue())
                        .anyMatch(frame -> frame.getClassName().equals(ApiHelper.class.getName()))));
        settle();
    }

    /** The activity the app started last, created as the system would; fails if it started none. */
    protected Activity launchStarted() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) {
            fail("No activity was started");
        }
        try {
            return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** The text of a TextView, with no-break spaces as plain ones. */
    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString().replace('\u00a0', ' ');
    }

    protected static void click(View root, int id) {
        View view = root.findViewById(id);
        assertTrue("enabled " + view, view.isEnabled());
        view.performClick();
        settle();
    }

    protected static final String OTHER_EMAIL = "erika.muster@example.de";

    /** Makes a request through the app's ApiCalls and returns its result once it has come back. */
    @SuppressWarnings("unchecked")
    protected static <T> T fetch(Consumer<APIResultHandler<T>> request) {
        Object[] result = new Object[2];
        request.accept((code, value, error) -> {
            result[0] = value;
            result[1] = code;
        });
        waitFor("the response", () -> result[1] != null);
        return (T) result[0];
    }

    /** Branch keeps its favourites store from the first test's Application: empty it for each test. */
    @Before
    public void clearLocalFavourites() {
        Branch.getFavorites().forEach(branch -> branch.setIsFavorite(false, false));
    }
}
