/*
 * Zoomable PhotoView that requests its image through ImageUrlTask, passing itself as the
 * ImageTarget. The result arrives in handleImageBitmap, which hands it to the optional
 * BitmapHandler or else sets it directly. Unlike AsyncImageView, it has no setter for the cache
 * policy: every request uses PREFER_CACHE.
 */
package de.elvivio.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.github.chrisbanes.photoview.PhotoView;

import de.elvivio.image.ImageTarget;
import de.elvivio.image.ImageTask;
import de.elvivio.image.ImageUrlTask;

/**
 * PhotoView that loads its image from a URL, as AsyncImageView does.
 */
public class AsyncPhotoView extends PhotoView implements ImageTarget {

    /**
     * When set, this handler takes over display, so setImageBitmap is skipped and a failed load
     * reaches it as null.
     */
    private AsyncImageView.BitmapHandler bitmapHandler;

    public AsyncPhotoView(Context context) {
        super(context);
    }

    public AsyncPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AsyncPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setBitmapHandler(AsyncImageView.BitmapHandler bitmapHandler) {
        this.bitmapHandler = bitmapHandler;
    }

    public void setImageUrl(String url) {
        new ImageUrlTask(this, url).setCacheReadPolicy(ImageTask.CacheReadPolicy.PREFER_CACHE).run();
    }

    @Override
    public void handleImageBitmap(Bitmap bitmap) {
        if (bitmapHandler != null) {
            bitmapHandler.handleBitmap(this, bitmap);
        } else {
            // Without a handler, a null bitmap from a failed load clears the current image.
            setImageBitmap(bitmap);
        }
    }
}
