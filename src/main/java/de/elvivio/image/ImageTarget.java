package de.elvivio.image;

import android.graphics.Bitmap;

/**
 * Receives the bitmap of an image task. The tags (as on a View) let the target remember its
 * current task, so results of older tasks are dropped.
 */
public interface ImageTarget {

    void setTag(int key, Object value);

    Object getTag(int key);

    /**
     * Called once per task on the main thread; null when the image could not be had.
     */
    void handleImageBitmap(Bitmap bitmap);
}
