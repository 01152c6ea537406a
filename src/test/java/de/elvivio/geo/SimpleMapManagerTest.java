/*
 * Drives SimpleMapManager on a real MapView under Robolectric. A fake listener records what the
 * manager requests in retrievePlaces and every place it reports as selected. Centring the camera
 * on Berlin must request places around that centre, with bounds containing it and a radius of
 * about 1.6 km. Handing back one place makes a tap near the view's centre select it. After that, a
 * null answer must keep that marker, and a new list with a place farther north must take it away
 * from the tap point.
 */
package de.elvivio.geo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.util.Consumer;
import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SimpleMapManagerTest {

    /**
     * The selected bitmap is larger than the normal one, 30 px against 20 px.
     */
    private static class Place implements PointOfInterest {
        final int id;
        final LatLng position;

        Place(int id, LatLng position) {
            this.id = id;
            this.position = position;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public Bitmap getNormalBitmap() {
            return Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        }

        @Override
        public Bitmap getSelectedBitmap() {
            return Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * The last arguments passed to retrievePlaces, checked by the asserts.
     */
    private LatLng center;
    private int radius;
    private LatLngBounds bounds;
    /**
     * The callback the manager passed last; the test calls it to deliver places as if they had
     * been loaded.
     */
    private Consumer<List<Place>> answer;
    private final List<Place> selected = new ArrayList<>();

    private final MapManager.MapManagerListener<Place> listener = new MapManager.MapManagerListener<Place>() {
        @Override
        public void onPlaceSelected(Place place) {
            selected.add(place);
        }

        @Override
        public void onMapMoved(boolean keepSelection) {
        }

        @Override
        public void retrievePlaces(LatLng c, int r, LatLngBounds b, Consumer<List<Place>> listener) {
            center = c;
            radius = r;
            bounds = b;
            answer = listener;
        }
    };

    /**
     * A down and an up at the same point 10 ms apart, which the map takes as a tap.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void asksForPlacesAroundTheCameraAndShowsThemAsMarkers() {
        MapView mapView = new MapView(RuntimeEnvironment.getApplication(), null);
        mapView.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        mapView.layout(0, 0, 400, 400);
        LatLng berlin = new LatLng(52.52, 13.405);
        mapView.getMapAsync(map -> new SimpleMapManager<>(map, listener).setCameraPosition(berlin, 14));
        // Runs the queued main-looper work, so the getMapAsync callback and the place request are
        // done before the asserts.
        shadowOf(getMainLooper()).idle();

        assertEquals(berlin, center);
        assertTrue(bounds.contains(berlin));
        // Half the diagonal of 400 px at zoom 14 near Berlin is about 1.6 km.
        assertTrue(String.valueOf(radius), radius > 1550 && radius < 1750);

        Place place = new Place(1, berlin);
        answer.accept(Collections.singletonList(place));
        // The tap is 10 px above the centre, because a marker icon is drawn above its anchor point
        // by default.
        tap(mapView, 200, 190);
        assertEquals(Collections.singletonList(place), selected);

        // A stale (null) answer keeps the markers; a new list replaces them.
        answer.accept(null);
        tap(mapView, 200, 190);
        // The null answer left the one marker in place, so the second tap selects the same place
        // again.
        assertEquals(2, selected.size());
        // 0.01 degrees of latitude is about 1.1 km, roughly 190 px above the centre at this zoom,
        // so the tap below hits nothing.
        answer.accept(Collections.singletonList(new Place(2, new LatLng(52.53, 13.405))));
        tap(mapView, 200, 190);
        assertEquals(2, selected.size());
    }
}
