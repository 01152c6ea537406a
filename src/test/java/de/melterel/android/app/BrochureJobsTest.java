/*
 * Drives the brochure tab of MainActivity and the brochure reader behind it under Robolectric. The
 * tests check the grid's data set, the reader's page counter, that closing the reader early queues
 * no further activity, and that a tap on a page starts an activity whose data ends in a page link.
 * openBrochureTab logs in, launches MainActivity and clicks the brochure action. openFirstBrochure
 * builds on that by clicking the first grid cell and taking the activity that click started.
 */
package de.melterel.android.app;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import de.elvivio.widget.AsyncPhotoView;
import de.melterel.android.AppTestCase;
import de.melterel.android.R;
import de.melterel.android.app.brochures.BrochureFragment;
import de.melterel.android.app.start.BrochureAdapter;
import de.melterel.server.BackendServer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BrochureJobsTest extends AppTestCase {

    private RecyclerView openBrochureTab() {
        logIn();
        MainActivity main = launch(MainActivity.class, null);
        click(main.getWindow().getDecorView(), R.id.action_brochure);
        // The tab's fragment is looked up by a tag made of the action's resource id as a string,
        // so it is found only if it was added under that tag; requireView throws if the fragment
        // has no view.
        return main.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.action_brochure)).requireView().findViewById(R.id.list_sections);
    }

    private Activity openFirstBrochure() {
        openBrochureTab().findViewHolderForAdapterPosition(0).itemView.performClick();
        // The reader is the activity the cell's click started. The helper returns only once its
        // pager is shown, so callers can read pages at once.
        Activity reader = launchStarted();
        waitFor("the pages", () -> reader.findViewById(R.id.pager).isShown());
        return reader;
    }

    @Test
    public void brochureGridShowsTheBrochuresOfAllSectionsOnce() {
        RecyclerView grid = openBrochureTab();

        List<Integer> ids = new ArrayList<>();
        ((BrochureAdapter) grid.getAdapter()).getDataSet().forEach(b -> ids.add(b.getId()));
        // The adapter's whole data set is compared, not only the bound rows, so both order and
        // repeats count: [10, 11] passes, while [10, 11, 10] fails.
        assertEquals(List.of(10, 11), ids);
        View first = grid.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Frischmarkt", text(first, R.id.text_title));
        // The period is day.month, a hyphen, then day.month with two digits each and no year, for
        // example 05.03-11.03.
        assertTrue(text(first, R.id.text_period).matches("\\d\\d\\.\\d\\d-\\d\\d\\.\\d\\d"));
    }

    @Test
    public void readerPagesThroughTheBrochure() {
        Activity reader = openFirstBrochure();
        TextView remaining = reader.findViewById(R.id.remaining_pages_text);

        // The counter is one-based page of total, so pager item 1 reads as "Seite 2 von 3".
        assertEquals("Seite 1 von 3", remaining.getText().toString());
        assertTrue(((TextView) reader.findViewById(R.id.days_valid_text)).getText().length() > 0);
        ((ViewPager2) reader.findViewById(R.id.pager)).setCurrentItem(1, false);
        settle();
        assertEquals("Seite 2 von 3", remaining.getText().toString());
    }

    @Test
    public void readerLeftBeforeItsPagesLeavesNoCrash() {
        RecyclerView tab = openBrochureTab();
        // The click and the reader's pause, stop and destroy all run inside BackendServer.hold.
        // Only after it returns does settle run, and then no further started activity may be
        // queued.
        BackendServer.hold(() -> {
            tab.findViewHolderForAdapterPosition(0).itemView.performClick();
            startStarted().pause().stop().destroy();
        });
        settle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void tapOnAClickoutOpensItsLink() {
        FragmentActivity reader = (FragmentActivity) openFirstBrochure();
        Fragment brochure = reader.getSupportFragmentManager().getFragments().get(0);
        assertTrue(brochure instanceof BrochureFragment);
        AsyncPhotoView photo = brochure.getChildFragmentManager().getFragments().get(0).requireView().findViewById(R.id.brochure_image);
        waitFor("the page image", () -> photo.getDrawable() != null);

        Drawable page = photo.getDrawable();
        // The tap point is half the drawable's intrinsic width and a fifth of its height, for
        // example 500 and 200 on a 1000x1000 page. mapPoints moves it through the image matrix
        // into the view coordinates that the touch events need.
        float[] point = {0.5f * page.getIntrinsicWidth(), 0.2f * page.getIntrinsicHeight()};
        photo.getImageMatrix().mapPoints(point);
        long now = SystemClock.uptimeMillis();
        // A down and then an up at the same point, 50 ms apart and sharing the down time, make one
        // tap.
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point[0], point[1], 0));

        // Only the end of the URI is compared, so the host part of the link does not affect the
        // check.
        assertTrue(shadowOf(reader).getNextStartedActivity().getDataString().endsWith("/pages/angebot"));
    }
}
