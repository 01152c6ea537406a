/*
 * Stand-in for Play services maps' Projection (no Play services app on this host): Web Mercator
 * between coordinates and the map view's pixels, 256 dp for the world at zoom 0, no tilt or
 * bearing.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    static final double TILE = 256;
    private final LatLng target;
    private final int width;
    private final int height;
    private final double world;

    Projection(CameraPosition camera, int width, int height, float density) {
        target = camera.target;
        this.width = width;
        this.height = height;
        world = TILE * density * Math.pow(2, camera.zoom);
    }

    // Position on the world square, 0 to 1 from west to east and from north to south.
    static double x(LatLng p) {
        return (p.longitude + 180) / 360;
    }

    static double y(LatLng p) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(p.latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng latLng(double x, double y) {
        y = Math.max(0, Math.min(1, y));
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = x(location) - x(target);
        dx -= Math.floor(dx + 0.5);
        return new Point((int) Math.round(width / 2.0 + dx * world),
                (int) Math.round(height / 2.0 + (y(location) - y(target)) * world));
    }

    LatLng at(double px, double py) {
        return latLng(x(target) + (px - width / 2.0) / world, y(target) + (py - height / 2.0) / world);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(at(0, height), at(width, 0)));
    }
}
