/*
 * Tests the map tab of the main screen. It covers the camera and branch list around the device,
 * place search with and without a hit, and the branch sheet opened by tapping a pin. It also
 * covers hearts that toggle favourites within the limits, the zoomed-out view of favourites, the
 * fallback when location is denied, and the favourite sync on login. openMap opens the tab and
 * waits for the GoogleMap from getMapAsync. Tests then tap pins with touch events sent to the
 * MapView at a position's screen point, and read the sheet and branch list through text and
 * listedBranches.
 */
package de.melterel.android.app.map;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import de.melterel.android.AppTestCase;
import de.melterel.android.R;
import de.melterel.android.app.MainActivity;
import de.melterel.android.app.profile.LoginDialogFragment;
import de.melterel.android.model.Branch;
import de.melterel.server.BackendServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MapJobsTest extends AppTestCase {

    /**
     * Positions of two more pins the tests tap, next to ALEX and MITTE, which AppTestCase
     * supplies.
     */
    private static final LatLng PRENZLBERG = new LatLng(52.548, 13.413), SPANDAU = new LatLng(52.536, 13.204);

    private MainActivity main;
    private MapView mapView;
    /**
     * Stays null until the getMapAsync callback runs; openMap waits for it before any test uses
     * the map.
     */
    private GoogleMap map;

    private void openMap() {
        main = launch(MainActivity.class, null);
        click(main.findViewById(R.id.bottom_navigation), R.id.action_map);
        mapView = main.findViewById(R.id.map);
        mapView.getMapAsync(m -> map = m);
        waitFor("the map", () -> map != null);
        settle();
    }

    private void openMapAt(LatLng at) {
        placeDevice(at);
        openMap();
    }

    /** Logs in, opens the map at Alexanderplatz and searches its field for this place. */
    private void searchAtAlex(String place) {
        logIn();
        openMapAt(ALEX);
        EditText search = main.findViewById(R.id.edit_text_search);
        search.setText(place);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Taps the pin standing on this position, as a finger on the map would. */
    private View tapPin(LatLng at) {
        // toScreenLocation turns the position into a pixel point within the map view.
        Point p = map.getProjection().toScreenLocation(at);
        long now = SystemClock.uptimeMillis();
        // The tap lands 10 px above the point because a marker's default anchor is its bottom
        // centre, so its icon stands above the position.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y - 10, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, p.x, p.y - 10, 0));
        settle();
        // The sheet's market view is returned whatever its visibility, so callers can check
        // whether it is shown.
        return main.findViewById(R.id.market);
    }

    private String text(int id) {
        return text(main.getWindow().getDecorView(), id);
    }

    private List<String> listedBranches() {
        List<String> ids = new ArrayList<>();
        // Branch ids are read from the list's adapter in its order.
        for (Branch b : ((BranchAdapter) ((RecyclerView) main.findViewById(R.id.list_places)).getAdapter()).getDataSet()) {
            ids.add(b.getPosId());
        }
        return ids;
    }

    @Test
    public void mapShowsTheBranchesAroundTheDevice() {
        logIn();
        openMapAt(ALEX);

        assertEquals(ALEX, map.getCameraPosition().target);
        // The camera centres on the device at zoom 16.
        assertEquals(16f, map.getCameraPosition().zoom, 0f);
        assertEquals(View.GONE, main.findViewById(R.id.text_no_branches).getVisibility());
        assertEquals(Arrays.asList("b-sonne-alex"), listedBranches());
        assertEquals(View.VISIBLE, tapPin(ALEX).getVisibility());
        assertEquals("Alexanderplatz 5\n10178 Berlin", text(R.id.text_address));
    }

    @Test
    public void searchMovesTheMapToThePlace() {
        searchAtAlex("Hauptbahnhof, Potsdam");

        // LatLng equality compares the exact coordinates, so the camera must end exactly on the
        // place the search found.
        waitFor("the camera on the place", () -> map.getCameraPosition().target.equals(new LatLng(52.3917, 13.0669)));
        assertEquals(16f, map.getCameraPosition().zoom, 0f);

        // The my-location button brings the camera back to the device.
        click(main.getWindow().getDecorView(), R.id.button_mylocation);
        assertEquals(ALEX, map.getCameraPosition().target);
    }

    @Test
    public void searchWithoutHitSaysSo() {
        searchAtAlex("Atlantis");

        waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Deine Suche ergab leider keinen Treffer.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Without a hit the camera stays at the device.
        assertEquals(ALEX, map.getCameraPosition().target);
    }

    @Test
    public void sheetShowsTheCouponsOfTheTappedBranch() {
        logIn();
        openMapAt(MITTE);

        View market = tapPin(MITTE);
        assertEquals(View.VISIBLE, market.getVisibility());
        assertEquals("Torstraße 100\n10119 Berlin", text(R.id.text_address));
        assertEquals(2, ((RecyclerView) market.findViewById(R.id.list_coupons)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, market.findViewById(R.id.image_favorite).getVisibility());
        // The tapped branch is selected as the first entry of the branch list.
        assertTrue(((BranchAdapter) ((RecyclerView) main.findViewById(R.id.list_places)).getAdapter()).isItemSelected(0));

        main.onBackPressed();
        settle();
        // Back closes the sheet first and leaves the main screen open.
        assertEquals(View.GONE, main.findViewById(R.id.coupons).getVisibility());
        assertFalse(main.isFinishing());

        // A tap while the branches of a drag are still loading keeps the tapped branch's sheet.
        BackendServer.hold(() -> {
            long now = SystemClock.uptimeMillis();
            // A 40 px swipe moves the map, so a branch reload starts while the backend's answers
            // are held.
            mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
            mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 140, 100, 0));
            mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 140, 100, 0));
            tapPin(MITTE);
        });
        settle();
        // After the held answers arrive, the sheet still shows the tapped Mitte branch and is not
        // replaced by the reload.
        assertEquals(View.VISIBLE, main.findViewById(R.id.coupons).getVisibility());
        assertEquals("Torstraße 100\n10119 Berlin", text(R.id.text_address));
    }

    @Test
    public void sheetOfADisabledBranchOrAnExpiredSessionShowsNoCoupons() {
        logIn();
        openMapAt(SPANDAU);

        // The Spandau branch offers no coupons: its market view is gone and the no-coupons text is
        // shown.
        assertEquals(View.GONE, tapPin(SPANDAU).getVisibility());
        assertEquals("Aktuell sind keine Angebote für diese Filliale verfügbar", text(R.id.text_no_coupons));

        // After the backend reset, a new tap on the pin shows the login dialog in place of the
        // sheet.
        BackendServer.reset();
        tapPin(SPANDAU);
        assertNotNull(shown(main.getSupportFragmentManager(), LoginDialogFragment.class));
    }

    @Test
    public void heartsInTheSheetAndItsListToggleTheFavourite() {
        logIn();
        favourites("b-frisch-mitte", "b-sonne-alex");
        openMapAt(PRENZLBERG);
        // Prenzlauer Berg is not among the two favourites, so its heart starts inactive.
        View heart = tapPin(PRENZLBERG).findViewById(R.id.image_favorite);
        assertFalse(heart.isActivated());

        click(main.findViewById(R.id.market), R.id.image_favorite);
        assertTrue(heart.isActivated());
        assertTrue(serverFavourites().contains("b-getraenke-prenzlberg"));

        // The heart in the branch list undoes the sheet's heart, leaving the two original
        // favourites on the server.
        click(main.findViewById(R.id.list_places), R.id.fav_icon);
        assertEquals(new HashSet<>(Arrays.asList("b-frisch-mitte", "b-sonne-alex")), serverFavourites());
    }

    @Test
    public void favouriteLimitsDisableTheHeart() {
        logIn();
        // Ten favourites reach the limit, so the heart of a further branch is disabled and the max
        // hint is shown.
        favourites("b-frisch-mitte", "b-sonne-alex", "b-korn-kreuzberg", "b-korn-potsdam", "b-getraenke-spandau",
                "9f6ebe1e-30d2-4461-8854-6323d27d2d94", "b-getraenke-hamburg-1", "b-getraenke-hamburg-2", "b-getraenke-hamburg-3", "b-getraenke-hamburg-4");
        openMapAt(PRENZLBERG);
        View heart = tapPin(PRENZLBERG).findViewById(R.id.image_favorite);
        assertFalse(heart.isEnabled());
        assertEquals(View.VISIBLE, main.findViewById(R.id.text_favorite_hint).getVisibility());
        assertEquals(app.getString(R.string.hint_max_favorites), text(R.id.text_favorite_hint));

        // With this branch as the only favourite, the same heart view is active but disabled, and
        // the min hint says the last favourite cannot be removed.
        favourites("b-getraenke-prenzlberg");
        tapPin(PRENZLBERG);
        assertTrue(heart.isActivated());
        assertFalse(heart.isEnabled());
        assertEquals(app.getString(R.string.hint_min_favorites), text(R.id.text_favorite_hint));
    }

    @Test
    public void zoomedOutTooFarOnlyFavouritesShow() {
        logIn();
        favourites("b-frisch-mitte", "b-sonne-alex");
        // A position where the branches are too far apart for the first view, so the zoom-out
        // message shows.
        openMapAt(new LatLng(48.137, 11.575));
        assertEquals(app.getString(R.string.map_zoom_out), text(R.id.text_no_branches));
        assertEquals(View.VISIBLE, main.findViewById(R.id.text_no_branches).getVisibility());

        click(main.getWindow().getDecorView(), R.id.button_favorites);
        assertEquals(app.getString(R.string.map_zoom_in), text(R.id.text_no_branches));
        // The favourites button lists both favourites, whatever their order, and the message
        // changes to the zoom-in text.
        assertEquals(new HashSet<>(Arrays.asList("b-frisch-mitte", "b-sonne-alex")), new HashSet<>(listedBranches()));
    }

    @Test
    public void deniedLocationShowsGermanyAndTheWayToTheSettings() {
        logIn();
        openMap();
        denyLastPermissionRequest(main);

        // With the permission denied, the camera goes to a fixed fallback point and a dialog
        // explains the permission.
        assertEquals(new LatLng(51.133481, 10.018343), map.getCameraPosition().target);
        assertEquals(app.getString(R.string.permission_location_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void loggingInOnTheMapSyncsTheFavourites() {
        openMapAt(ALEX);
        // Logged out, no favourites are held locally.
        assertTrue(Branch.getFavorites().isEmpty());

        logIn();
        waitFor("the synced favourites", () -> Branch.getOrderedFavorites().size() == 2);
        // After login the favourites arrive in the server's order, with b-frisch-mitte first and
        // b-sonne-alex second.
        assertEquals("b-frisch-mitte", Branch.getOrderedFavorites().get(0).getPosId());
        assertEquals("b-sonne-alex", Branch.getOrderedFavorites().get(1).getPosId());
    }
}
