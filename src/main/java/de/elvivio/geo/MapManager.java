package de.elvivio.geo;

import androidx.core.util.Consumer;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;

/**
 * Shows places on a map and keeps one of them selected.
 */
public interface MapManager<T> {

    /**
     * Null clears the selection.
     */
    void selectPlace(T place);

    interface MapManagerListener<T> {

        /**
         * Null when the selection was cleared.
         */
        void onPlaceSelected(T place);

        /**
         * keepSelection is set when the manager itself moved the camera to the selected place.
         */
        void onMapMoved(boolean keepSelection);

        /**
         * Asks for the places around center (radius in metres). The listener may be called later,
         * and with null to keep the places shown.
         */
        void retrievePlaces(LatLng center, int radius, LatLngBounds bounds, Consumer<List<T>> listener);
    }
}
