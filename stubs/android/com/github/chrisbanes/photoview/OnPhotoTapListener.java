/*
 * Stand-in for PhotoView's OnPhotoTapListener (chrisbanes' PhotoView is not served on Maven
 * Central): x and y are the tap's position as ratios (0 to 1) of the drawable.
 */
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {

    void onPhotoTap(ImageView view, float x, float y);
}
