/*
 * Tests the favourite-branch editor opened from the profile tab, and the selection journey it
 * starts to add branches. It covers reordering by drag, deleting while one favourite is kept, the
 * retailer and branch steps, the favourite limit, and the path when location is missing. Before
 * each test a login with two favourites is set up. Each test then calls openEditor, which leaves
 * the editor's controller in editor and its list in list. The journey helpers keep the started
 * journey activity in journey, which journeyView, description and tiles then read.
 */
package de.melterel.android.app.favoriteBranchEdit;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;

import de.elvivio.app.FragmentContainerActivity;
import de.melterel.android.AppTestCase;
import de.melterel.android.R;
import de.melterel.android.app.MainActivity;
import de.melterel.android.app.selection.SelectionJourneyViewModel;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FavouritesJobsTest extends AppTestCase {

    private ActivityController<FragmentContainerActivity> editor;
    private RecyclerView list;
    private Activity journey;

    /**
     * Only logs in and sets the two favourites; the editor itself opens in openEditor, which each
     * test calls after any device placement.
     */
    @Before
    public void openEditorFromTheProfile() {
        logIn();
        favourites("b-frisch-mitte", "b-sonne-alex");
    }

    private void openEditor() {
        MainActivity main = launch(MainActivity.class, null);
        click(main.findViewById(R.id.bottom_navigation), R.id.action_profile);
        click(main.getWindow().getDecorView(), R.id.favorites);
        // The editor is started from the intent the profile's favourites entry queued, through a
        // controller so tests can pause and stop it.
        editor = start(FragmentContainerActivity.class, shadowOf(app).getNextStartedActivity());
        list = editor.get().findViewById(R.id.favorite_branch_recycler);
    }

    /**
     * row counts laid-out children, not adapter positions, so it assumes the list starts
     * unscrolled.
     */
    private String street(RecyclerView recycler, int row) {
        return text(recycler.getChildAt(row), R.id.branch_street);
    }

    /** Drags the row by its handle onto another row, as a finger does. */
    private void drag(int from, int to) {
        // The touch starts at the handle's centre in list coordinates: the row's offset in the
        // list plus the handle's offset in the row.
        View row = list.getChildAt(from), handle = row.findViewById(R.id.dragHandle);
        float x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2f, y = row.getTop() + handle.getTop() + handle.getHeight() / 2f;
        // The drag overshoots by half: with rows 120 px apart, moving from 0 to 1 gives dy = 180,
        // so the row clearly passes the target's centre.
        float dy = (list.getChildAt(to).getTop() - row.getTop()) * 1.5f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of dy/10 each, 20 ms apart in event time. The main looper idles 100 ms after
        // each, so the drag's scheduled steps and animations run as they would under a real
        // finger.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y + dy, 0));
        settle();
    }

    /** The journey's step on top. */
    private View journeyView() {
        ViewGroup steps = journey.findViewById(R.id.content_frame);
        // For a journey whose container is empty, getChildAt(-1) returns null.
        return steps.getChildAt(steps.getChildCount() - 1);
    }

    /** From the editor's add button through the retailer step, with the third retailer chosen. */
    private RecyclerView startJourneyWithRetailer() {
        click(editor.get().getWindow().getDecorView(), R.id.edit_favorite_branches_add_button);
        journey = launchStarted();
        ((ViewGroup) journey.findViewById(R.id.grid_merchant_selection)).getChildAt(2).performClick();
        click(journeyView(), R.id.retailer_selection_continue_button);
        return journey.findViewById(R.id.retailer_branch_overview_recycler);
    }

    private RecyclerView tiles(RecyclerView groups, int group) {
        return groups.getChildAt(group).findViewById(R.id.branch_recycler);
    }

    private String description() {
        return text(journey.getWindow().getDecorView(), R.id.description);
    }

    @Test
    public void editorReordersTheFavourites() {
        placeDevice(MITTE);
        click(launch(MainActivity.class, null).findViewById(R.id.bottom_navigation), R.id.action_map);
        openEditor();
        // Torstraße 100 is the first favourite; after dragging it below the second, Alexanderplatz
        // 5 leads.
        assertEquals("Torstraße 100", street(list, 0));

        drag(0, 1);
        assertEquals("Alexanderplatz 5", street(list, 0));
        // The backend order is checked only after the editor is paused and stopped and the looper
        // has settled.
        editor.pause().stop();
        settle();
        for (JsonElement f : backendUser().getAsJsonArray("favorites")) {
            String posId = f.getAsJsonObject().get("posId").getAsString();
            // b-sonne-alex must now have sortOrder 0 and b-frisch-mitte sortOrder 1; other entries
            // are not checked.
            if (posId.equals("b-sonne-alex")) assertEquals(0, f.getAsJsonObject().get("sortOrder").getAsInt());
            if (posId.equals("b-frisch-mitte")) assertEquals(1, f.getAsJsonObject().get("sortOrder").getAsInt());
        }
    }

    @Test
    public void editorDeletesTheSelectedFavouritesButKeepsOne() {
        openEditor();
        // A long click selects the first row. A click on the second is expected to leave it
        // unchecked, since with both selected no favourite would be kept.
        list.getChildAt(0).performLongClick();
        list.getChildAt(1).performClick();
        settle();
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.checkbox)).isChecked());
        assertFalse(((CheckBox) list.getChildAt(1).findViewById(R.id.checkbox)).isChecked());

        click(editor.get().getWindow().getDecorView(), R.id.action_delete);
        assertEquals(1, list.getAdapter().getItemCount());
        // Deleting the selected first row leaves only b-sonne-alex, both in the list and on the
        // server.
        assertEquals(new HashSet<>(Arrays.asList("b-sonne-alex")), serverFavourites());
    }

    @Test
    public void retailerStepOffersTheRetailers() {
        openEditor();
        click(editor.get().getWindow().getDecorView(), R.id.edit_favorite_branches_add_button);
        journey = launchStarted();
        ViewGroup grid = journey.findViewById(R.id.grid_merchant_selection);
        assertEquals(4, grid.getChildCount());
        assertNotNull(((Toolbar) journey.findViewById(R.id.toolbar)).getNavigationIcon());
        // Continue stays disabled until a retailer is chosen.
        assertFalse(journey.findViewById(R.id.retailer_selection_continue_button).isEnabled());

        grid.getChildAt(2).performClick();
        click(journeyView(), R.id.retailer_selection_continue_button);
        assertNotNull(journey.findViewById(R.id.retailer_branch_overview_recycler));
    }

    @Test
    public void branchStepListsTheNearestBranchesOfTheRetailers() {
        placeDevice(ALEX);
        openEditor();
        RecyclerView groups = startJourneyWithRetailer();
        // The group header shows the retailer with its branch count in brackets, and its first
        // tile is the branch nearest the device at ALEX.
        assertEquals("Getränkewelt (6)", text(groups.getChildAt(0), R.id.retailer_name));
        assertEquals("Schönhauser Allee 80", street(tiles(groups, 0), 0));
        // With two favourites, eight more may be chosen, so the limit in this text is ten.
        assertEquals("Du kannst noch 8 Filialen auswählen", description());

        SearchView search = journey.findViewById(R.id.branch_search_view);
        // Submitting the query moves the branch search to that place, and the group's first tile
        // changes to a branch near it.
        search.setQuery("Hauptbahnhof, Potsdam", true);
        settle();
        assertEquals("Carl-Schurz-Straße 3", street(tiles(groups, 0), 0));

        journey.onBackPressed();
        settle();
        // After back, the view model's branch result has no observers left, so the step's observer
        // went away with the step.
        assertFalse(new ViewModelProvider((FragmentActivity) journey).get(SelectionJourneyViewModel.class).getBranchRequestResult().hasObservers());
    }

    @Test
    public void finishingTheJourneyMakesTheChosenBranchesFavourites() {
        placeDevice(ALEX);
        openEditor();
        RecyclerView groups = startJourneyWithRetailer();
        tiles(groups, 0).getChildAt(0).performClick();
        click(journeyView(), R.id.retailer_selection_continue_button);

        assertTrue(journey.isFinishing());
        // The journey's result is handed to the editor by hand through receiveResult, with the
        // intent of the editor's pending request and the journey's own result code and intent.
        shadowOf(editor.get()).receiveResult(shadowOf(editor.get()).getNextStartedActivityForResult().intent,
                shadowOf(journey).getResultCode(), shadowOf(journey).getResultIntent());
        settle();
        assertEquals(3, list.getAdapter().getItemCount());
        // The first tile near ALEX, b-getraenke-prenzlberg, joins the two earlier favourites on
        // the server.
        assertEquals(new HashSet<>(Arrays.asList("b-frisch-mitte", "b-sonne-alex", "b-getraenke-prenzlberg")), serverFavourites());
    }

    @Test
    public void branchStepKeepsToTheFavouriteLimit() {
        // Eight favourites leave two under the limit: the text goes from 2 to 1 ("Filiale" in the
        // singular) and then to 0 as tiles are picked.
        favourites("b-frisch-mitte", "b-sonne-alex", "b-korn-kreuzberg", "b-korn-potsdam", "b-getraenke-spandau",
                "9f6ebe1e-30d2-4461-8854-6323d27d2d94", "b-getraenke-hamburg-1", "b-getraenke-hamburg-2");
        placeDevice(ALEX);
        openEditor();
        RecyclerView tiles = tiles(startJourneyWithRetailer(), 0);
        assertEquals("Du kannst noch 2 Filialen auswählen", description());
        tiles.getChildAt(0).performClick();
        assertEquals("Du kannst noch 1 Filiale auswählen", description());
        tiles.getChildAt(1).performClick();
        View third = row(tiles, 2);

        assertEquals("Du kannst noch 0 Filialen auswählen", description());
        // At 0 the remaining tiles are disabled, so no branch can be picked past the limit.
        assertFalse(third.isEnabled());
    }

    @Test
    public void branchStepWithoutLocationLeadsToTheSettings() {
        openEditor();
        startJourneyWithRetailer();
        // Denying the location permission shows the no-location frame, whose button opens the
        // app's details page in the system settings.
        denyLastPermissionRequest(journey);
        assertEquals(View.VISIBLE, journey.findViewById(R.id.no_location_frame).getVisibility());

        click(journeyView(), R.id.button_to_location_settings);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
