package de.elvivio.geo;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;

/**
 * A place a map manager shows as a marker.
 */
public interface PointOfInterest {

    /**
     * Equal ids mean the same place, also across reloads.
     */
    int getId();

    LatLng getPosition();

    Bitmap getNormalBitmap();

    Bitmap getSelectedBitmap();
}
