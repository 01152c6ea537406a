/*
 * Stand-in for chrisbanes' PhotoView, which is not served on Maven Central: a plain image view
 * (no pinch zoom) that reports a single tap on the picture as ratios of the drawable, read back
 * through the image matrix.
 */
package com.github.chrisbanes.photoview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {

    private final GestureDetector detector;
    private OnPhotoTapListener photoTapListener;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // This stub reports the tap on the first finger lift and does nothing on a double
                // tap. PhotoView waits for a single tap to be confirmed before reporting it, and
                // it zooms on a double tap.
                return photoTap(e.getX(), e.getY());
            }
        });
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        photoTapListener = listener;
    }

    // A tap beside the picture is not reported.
    private boolean photoTap(float x, float y) {
        Drawable drawable = getDrawable();
        Matrix inverse = new Matrix();
        if (photoTapListener == null || drawable == null || !getImageMatrix().invert(inverse)) {
            return false;
        }
        float[] point = {x - getPaddingLeft() + getScrollX(), y - getPaddingTop() + getScrollY()};
        inverse.mapPoints(point);
        Rect bounds = drawable.getBounds();
        float rx = (point[0] - bounds.left) / bounds.width(), ry = (point[1] - bounds.top) / bounds.height();
        if (!(rx >= 0 && rx <= 1 && ry >= 0 && ry <= 1)) {
            return false;
        }
        photoTapListener.onPhotoTap(this, rx, ry);
        return true;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
