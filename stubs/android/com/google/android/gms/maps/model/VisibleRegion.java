/*
 * Stand-in for Play services maps' VisibleRegion (no Play services app on this host): the part
 * of the world the map view shows (no tilt, so a plain rectangle).
 */
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
