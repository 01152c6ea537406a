/*
 * Stand-in for Play services maps' CameraUpdateFactory (no Play services app on this host).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate(map -> new CameraPosition(target, map.getCameraPosition().zoom));
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(map -> new CameraPosition(target, zoom));
    }

    // Centres the bounds and takes the greatest zoom that shows them inside the padding. Before
    // the map view has a size the zoom stays.
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(map -> {
            double west = Projection.x(bounds.southwest), north = Projection.y(bounds.northeast);
            double south = Projection.y(bounds.southwest), width = Projection.x(bounds.northeast) - west;
            if (width < 0) {
                width += 1;
            }
            LatLng center = Projection.latLng(west + width / 2, (north + south) / 2);
            float zoom = map.getCameraPosition().zoom;
            int w = map.view.getWidth() - 2 * padding, h = map.view.getHeight() - 2 * padding;
            if (w > 0 && h > 0) {
                double world = Projection.TILE * map.view.getResources().getDisplayMetrics().density;
                zoom = (float) (Math.log(Math.min(w / (width * world), h / ((south - north) * world))) / Math.log(2));
            }
            return new CameraPosition(center, zoom);
        });
    }
}
