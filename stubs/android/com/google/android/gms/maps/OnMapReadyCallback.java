/*
 * Stand-in for Play services maps' OnMapReadyCallback (no Play services app on this host).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
