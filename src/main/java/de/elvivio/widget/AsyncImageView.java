package de.elvivio.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import de.elvivio.image.ImageTarget;
import de.elvivio.image.ImageTask;
import de.elvivio.image.ImageUrlTask;

/**
 * Image view that loads its image from a URL. A later URL makes the result of an earlier one
 * stale, so recycled rows show their own image.
 */
public class AsyncImageView extends AppCompatImageView implements ImageTarget {

    /**
     * Takes over showing the bitmap (null when loading failed); called on the main thread.
     */
    public interface BitmapHandler {
        void handleBitmap(ImageView view, Bitmap bitmap);
    }

    private ImageTask.CacheReadPolicy cacheReadPolicy = ImageTask.CacheReadPolicy.PREFER_CACHE;
    private BitmapHandler bitmapHandler;

    public AsyncImageView(Context context) {
        super(context);
    }

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AsyncImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ImageTask.CacheReadPolicy getCacheReadPolicy() {
        return cacheReadPolicy;
    }

    public void setCacheReadPolicy(ImageTask.CacheReadPolicy cacheReadPolicy) {
        this.cacheReadPolicy = cacheReadPolicy;
    }

    public void setBitmapHandler(BitmapHandler bitmapHandler) {
        this.bitmapHandler = bitmapHandler;
    }

    public void setImageUrl(String url) {
        new ImageUrlTask(this, url).setCacheReadPolicy(cacheReadPolicy).run();
    }

    @Override
    public void handleImageBitmap(Bitmap bitmap) {
        if (bitmapHandler != null) {
            bitmapHandler.handleBitmap(this, bitmap);
        } else {
            setImageBitmap(bitmap);
        }
    }
}
