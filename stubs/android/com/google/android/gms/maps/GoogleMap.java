/*
 * Stand-in for Play services maps' GoogleMap (the maps client needs the Play services app, which
 * this host lacks): markers, camera and listeners kept in memory and drawn by the MapView. Camera
 * updates take effect at once (there is no animation) and then report the camera idle.
 */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.pm.PackageManager;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;
    final MapView view;
    final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private OnMarkerClickListener markerClickListener;
    private OnCameraMoveStartedListener moveStartedListener;
    private OnCameraIdleListener idleListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, view::invalidate);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
    }

    public void animateCamera(CameraUpdate update) {
        move(update.move.apply(this), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        idle();
    }

    // Asks for the location permission as the real map does; no position dot is drawn.
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && view.getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && view.getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        moveStartedListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    // A reason of 0 continues a move already started.
    void move(CameraPosition to, int reason) {
        if (reason != 0 && moveStartedListener != null) {
            moveStartedListener.onCameraMoveStarted(reason);
        }
        camera = new CameraPosition(to.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, to.zoom)));
        view.invalidate();
    }

    void idle() {
        if (idleListener != null) {
            idleListener.onCameraIdle();
        }
    }

    void pan(double dx, double dy, boolean started) {
        LatLng target = getProjection().at(view.getWidth() / 2.0 + dx, view.getHeight() / 2.0 + dy);
        move(new CameraPosition(target, camera.zoom), started ? OnCameraMoveStartedListener.REASON_GESTURE : 0);
    }

    // A tap on the topmost marker under the point clicks it; unless the listener consumes the
    // click, the camera centres on the marker.
    void tap(float x, float y) {
        Projection projection = getProjection();
        Marker hit = null;
        for (Marker marker : markers) {
            if ((hit == null || marker.getZIndex() >= hit.getZIndex())
                    && marker.frame(projection.toScreenLocation(marker.getPosition())).contains(x, y)) {
                hit = marker;
            }
        }
        if (hit != null && (markerClickListener == null || !markerClickListener.onMarkerClick(hit))) {
            move(new CameraPosition(hit.getPosition(), camera.zoom), OnCameraMoveStartedListener.REASON_GESTURE);
            idle();
        }
    }
}
