/*
 * Stand-in for Play services maps' MarkerOptions (no Play services app on this host): what a
 * new marker starts with, its position.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }
}
