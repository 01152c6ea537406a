/*
 * Immutable latitude and longitude pair, built from raw values, a Maps LatLng or an Android
 * Location; being Serializable, it is stored as part of Branch.
 */
package de.melterel.android.model;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class LatLngLocation implements Serializable {
    private final double latitude;
    private final double longitude;

    public LatLngLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public LatLngLocation(LatLng latlngLocation) {
        this.latitude = latlngLocation.latitude;
        this.longitude = latlngLocation.longitude;
    }

    public LatLngLocation(Location location) {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
    }

    public LatLng getLatLng() {
        // Creates a new LatLng on every call.
        return new LatLng(latitude, longitude);
    }
}
