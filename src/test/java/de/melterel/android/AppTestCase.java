package de.melterel.android;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.elvivio.http.APIResultHandler;
import de.elvivio.http.HttpResult;
import de.elvivio.http.api.ApiHelper;
import de.melterel.android.api.ApiCalls;
import de.melterel.android.app.MainActivity;
import de.melterel.android.app.OnBoardingActivity;
import de.melterel.android.app.start.SectionAdapter;
import de.melterel.android.app.start.SectionType;
import de.melterel.android.model.Branch;
import de.melterel.server.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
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
    protected static final LatLng ALEX = new LatLng(52.5219, 13.4132), MITTE = new LatLng(52.529, 13.401);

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

    protected static void logIn() {
        logIn(EMAIL);
    }

    /** Logs the seeded user with this address in the way the login dialog does: the token from /login is stored. */
    protected static void logIn(String email) {
        String[] token = new String[1];
        new ApiCalls().login(email, PASSWORD, (code, response, error) -> {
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
        return startStarted().get();
    }

    /** The controller of the activity the app started last, created as the system would; fails if it started none. */
    protected ActivityController<? extends Activity> startStarted() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) {
            fail("No activity was started");
        }
        try {
            return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The login form's dialog of the gate that a logged-out start ends at when the onboarding is skipped. */
    protected static DialogFragment gate() {
        OnBoardingActivity onboarding = launch(OnBoardingActivity.class, null);
        click(onboarding.getWindow().getDecorView(), R.id.elvivio_onboarding_skip);
        return (DialogFragment) onboarding.getSupportFragmentManager().getFragments().get(0);
    }

    /** Logs the user in and opens the profile tab; returns it once it shows the user's data and credit. */
    protected static Fragment openProfile(String email) {
        logIn(email);
        MainActivity main = launch(MainActivity.class, null);
        click(main.findViewById(R.id.bottom_navigation), R.id.action_profile);
        Fragment profile = main.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.action_profile));
        View view = profile.requireView();
        waitFor("the profile", () -> view.findViewById(R.id.progress_bar).getVisibility() == View.GONE
                && text(view, R.id.text_salutation).startsWith("Hallo ") && !text(view, R.id.cashback_credit).equals("0,00 €"));
        return profile;
    }

    protected static <T extends Fragment> T shown(FragmentManager manager, Class<T> type) {
        return type.cast(manager.getFragments().stream().filter(type::isInstance).findFirst().orElseThrow());
    }

    /** The fragment the manager added last. */
    protected static Fragment top(FragmentManager manager) {
        return manager.getFragments().get(manager.getFragments().size() - 1);
    }

    protected static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row of the start page's first section of this type. */
    protected static View row(RecyclerView sections, SectionType type) {
        int position = 0;
        while (((SectionAdapter) sections.getAdapter()).getItem(position).getType() != type) {
            position++;
        }
        return row(sections, position);
    }

    /** The page of the detail's pager that shows this title. */
    protected static View page(View detail, String title) {
        ViewPager pager = detail.findViewById(R.id.list_detail);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (title.equals(text(pager.getChildAt(i), R.id.text_product_name))) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("No page " + title);
    }

    protected static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** The text of a TextView, with no-break spaces as plain ones. */
    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString().replace('\u00a0', ' ');
    }

    protected static void waitForText(View root, int id, String expected) {
        waitFor(expected, () -> expected.equals(text(root, id)));
    }

    /** The error a field shows, null if none. */
    protected static String error(View root, int id) {
        CharSequence error = ((TextView) root.findViewById(id)).getError();
        return error == null ? null : error.toString();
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

    /** The seeded user as the backend replacement holds it. */
    protected static JsonObject backendUser() {
        return JsonParser.parseString(BackendServer.user(EMAIL)).getAsJsonObject();
    }

    /** The device's position as its location service knows it, with the location permission granted. */
    protected void placeDevice(LatLng at) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(at.latitude);
        here.setLongitude(at.longitude);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** Answers the activity's last permission request as the user denying it. */
    protected static void denyLastPermissionRequest(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        settle();
    }

    /** Makes exactly these branches the user's favourites on the server, then syncs them to the device as the splash does. */
    protected static void favourites(String... posIds) {
        List<String> wanted = Arrays.asList(posIds);
        Set<String> old = serverFavourites();
        int[] answers = {0};
        ApiCalls api = new ApiCalls();
        old.stream().filter(id -> !wanted.contains(id)).forEach(id -> api.deleteFavorite((c, r, e) -> answers[0]++, id));
        wanted.stream().filter(id -> !old.contains(id)).forEach(id -> api.setFavorite((c, r, e) -> answers[0]++, id, wanted.indexOf(id)));
        int expected = (int) old.stream().filter(id -> !wanted.contains(id)).count() + (int) wanted.stream().filter(id -> !old.contains(id)).count();
        waitFor("the favourites", () -> answers[0] == expected);
        boolean[] synced = {false};
        Branch.syncFavorites(() -> synced[0] = true);
        waitFor("the favourite sync", () -> synced[0]);
    }

    protected static Set<String> serverFavourites() {
        Set<String> set = new HashSet<>();
        for (JsonElement f : backendUser().getAsJsonArray("favorites")) {
            if (f.getAsJsonObject().get("type").getAsString().equals("set")) set.add(f.getAsJsonObject().get("posId").getAsString());
        }
        return set;
    }

    /** Branch keeps its favourites store from the first test's Application: empty it for each test. */
    @Before
    public void clearLocalFavourites() {
        Branch.getFavorites().forEach(branch -> branch.setIsFavorite(false, false));
    }
}
