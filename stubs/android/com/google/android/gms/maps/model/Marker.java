/*
 * Stand-in for Play services maps' Marker (no Play services app on this host): a marker kept in
 * its GoogleMap's list, which draws it (its icon, or a red dot without one) with its bottom
 * centre on the position and hit-tests it.
 */
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import java.util.List;

public final class Marker {

    private static final float DOT = 24;
    private static final float ANCHOR_U = 0.5f;
    private static final float ANCHOR_V = 1f;
    private final List<Marker> owner;
    private final Runnable changed;
    private final LatLng position;
    private BitmapDescriptor icon;
    private float zIndex;

    // Made by GoogleMap.addMarker, which passes its marker list and its redraw.
    public Marker(MarkerOptions options, List<Marker> owner, Runnable changed) {
        if (options.position == null) {
            throw new IllegalArgumentException("no position");
        }
        this.owner = owner;
        this.changed = changed;
        position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        changed.run();
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        changed.run();
    }

    public void remove() {
        owner.remove(this);
        changed.run();
    }

    // The icon's rectangle when the marker's position lies at the given screen point.
    public RectF frame(Point at) {
        float w = icon == null || icon.bitmap == null ? DOT : icon.bitmap.getWidth();
        float h = icon == null || icon.bitmap == null ? DOT : icon.bitmap.getHeight();
        float left = at.x - ANCHOR_U * w, top = at.y - ANCHOR_V * h;
        return new RectF(left, top, left + w, top + h);
    }

    public void draw(Canvas canvas, Point at) {
        RectF frame = frame(at);
        if (icon != null && icon.bitmap != null) {
            canvas.drawBitmap(icon.bitmap, frame.left, frame.top, null);
        } else {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.RED);
            canvas.drawOval(frame, paint);
        }
    }
}
