/*
 * Keeps the markers on a GoogleMap in step with the places its listener retrieves. Each time the
 * camera comes to rest, unless that rest ends a move to the selected place, it asks the listener
 * for places in a radius and bounds around the camera, then replaces every marker with the answer.
 * The markers map links each marker to its place and drives both click lookup and redraws on
 * selection. Selecting redraws the old and new selected markers by id, optionally pans to the
 * place, then notifies the listener.
 */
package de.elvivio.geo;

import android.location.Location;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.elvivio.graphics.MetricUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the places its listener retrieves around the camera, each time the camera comes to rest,
 * as markers with the places' own icons. A tap on a marker selects its place.
 */
public class SimpleMapManager<T extends PointOfInterest> implements MapManager<T> {

    private final GoogleMap map;
    private final MapManagerListener<T> listener;
    /**
     * Replaced wholesale by showPlaces, and the keys are the live Marker objects the map hands to
     * the click listener.
     */
    private final Map<Marker, T> markers = new HashMap<>();
    private double markerVisibleRadius = Double.MAX_VALUE;
    private float markerPrefetchScale = 1;
    private boolean zoomToSelectedMarker;
    /** Set while the camera moves to the selected place; that move keeps the places shown. */
    private boolean zoomingToSelection;
    private T selected;

    public SimpleMapManager(GoogleMap map, MapManagerListener<T> listener) {
        this.map = map;
        this.listener = listener;
        map.setOnMarkerClickListener(marker -> {
            T place = markers.get(marker);
            if (place != null) selectPlace(place);
            // Returning true consumes the click, so the map's default marker behaviour does not
            // run.
            return true;
        });
        map.setOnCameraMoveStartedListener(reason -> {
            // A user gesture ends a pending move to the selection, so the next idle retrieves
            // places again. Moves started by the code leave the flag as it is.
            if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) zoomingToSelection = false;
            listener.onMapMoved(zoomingToSelection);
        });
        map.setOnCameraIdleListener(() -> {
            // The idle that ends the move to the selected place is skipped once, so the shown
            // places stay.
            if (zoomingToSelection) {
                zoomingToSelection = false;
            } else {
                retrievePlaces();
            }
        });
    }

    /**
     * The radius (metres, as given to retrievePlaces) above which the listener shows few places.
     */
    public void setMarkerVisibleRadius(double radius) {
        markerVisibleRadius = radius;
    }

    /**
     * Enlarges the area asked for, so places just off the screen are there before they show.
     */
    public void setMarkerPrefetchScale(float scale) {
        markerPrefetchScale = scale;
    }

    public void setZoomToSelectedMarker(boolean zoomToSelectedMarker) {
        this.zoomToSelectedMarker = zoomToSelectedMarker;
    }

    public void setMyLocationEnabled(boolean enabled) {
        map.setMyLocationEnabled(enabled);
    }

    public void setCameraPosition(LatLng target, float zoom) {
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(target, zoom));
    }

    public Collection<LatLng> createPositions(Collection<T> places) {
        List<LatLng> positions = new ArrayList<>();
        for (T place : places) positions.add(place.getPosition());
        return positions;
    }

    /**
     * Moves the camera so all positions show.
     */
    public void zoomTo(Collection<LatLng> positions) {
        // LatLngBounds.Builder cannot build from no points, so an empty collection leaves the
        // camera alone.
        if (positions.isEmpty()) return;
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (LatLng position : positions) bounds.include(position);
        // 48 dp padding keeps the outermost positions off the screen edge.
        int padding = MetricUtils.dpToPx(48);
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), padding));
    }

    @Override
    public void selectPlace(T place) {
        // Clearing with no selection does nothing and does not notify. Selecting the same place
        // again still redraws it and notifies.
        if (place == null && selected == null) return;
        T old = selected;
        selected = place;
        for (Map.Entry<Marker, T> entry : markers.entrySet()) {
            // Places are matched by id, so place objects from a reload still find the markers of
            // the old and new selection.
            if (isSame(entry.getValue(), old) || isSame(entry.getValue(), place)) updateMarker(entry.getKey(), entry.getValue());
        }
        if (place != null && zoomToSelectedMarker) {
            // The flag is set before the animation starts, so the move-started callback reports
            // keepSelection as true.
            zoomingToSelection = true;
            map.animateCamera(CameraUpdateFactory.newLatLng(place.getPosition()));
        }
        listener.onPlaceSelected(place);
    }

    /**
     * Redraws every marker, e.g. after the places' looks changed.
     */
    public void updateMarkers() {
        for (Map.Entry<Marker, T> entry : markers.entrySet()) updateMarker(entry.getKey(), entry.getValue());
    }

    private void retrievePlaces() {
        LatLng center = map.getCameraPosition().target;
        LatLngBounds visible = map.getProjection().getVisibleRegion().latLngBounds;
        float[] distance = new float[1];
        Location.distanceBetween(center.latitude, center.longitude, visible.northeast.latitude, visible.northeast.longitude, distance);
        // With 2000 m from the centre to the northeast corner and scale 1.5, the radius is 3000 m.
        // With a visible radius of 2500, it is then capped to 2500. At 3000 m on screen, which is
        // over the limit, the radius becomes 4500.
        double radius = distance[0] * markerPrefetchScale;
        // The prefetch never lifts a radius within the limit above it, so the listener decides on
        // what is visible.
        if (distance[0] <= markerVisibleRadius) radius = Math.min(radius, markerVisibleRadius);
        // The radius is truncated to whole metres, and the bounds are scaled by the same factor. A
        // null answer keeps the current markers.
        listener.retrievePlaces(center, (int) radius, scale(visible, center, markerPrefetchScale), places -> {
            if (places != null) showPlaces(places);
        });
    }

    private void showPlaces(List<T> places) {
        // Every old marker is removed first. The selection survives because updateMarker matches
        // the stored selected place by id.
        for (Marker marker : markers.keySet()) marker.remove();
        markers.clear();
        for (T place : places) {
            Marker marker = map.addMarker(new MarkerOptions().position(place.getPosition()));
            markers.put(marker, place);
            updateMarker(marker, place);
        }
    }

    private void updateMarker(Marker marker, T place) {
        boolean isSelected = isSame(place, selected);
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(isSelected ? place.getSelectedBitmap() : place.getNormalBitmap()));
        // A z-index of 1 draws the selected marker above the others, which have 0.
        marker.setZIndex(isSelected ? 1 : 0);
    }

    private static boolean isSame(PointOfInterest a, PointOfInterest b) {
        return a != null && b != null && a.getId() == b.getId();
    }

    /**
     * Each corner moves away from the centre by the factor in degrees. For example, centre (0,0)
     * and northeast (1,1) with scale 2 give (2,2).
     */
    private static LatLngBounds scale(LatLngBounds bounds, LatLng center, float scale) {
        return new LatLngBounds(
                new LatLng(center.latitude + (bounds.southwest.latitude - center.latitude) * scale,
                        center.longitude + (bounds.southwest.longitude - center.longitude) * scale),
                new LatLng(center.latitude + (bounds.northeast.latitude - center.latitude) * scale,
                        center.longitude + (bounds.northeast.longitude - center.longitude) * scale));
    }
}
