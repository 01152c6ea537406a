package de.elvivio.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import de.elvivio.widget.BitmapMemoryCache;
import de.melterel.android.R;

/**
 * Loads a bitmap off the main thread and hands it to its target on the main thread, through the
 * memory cache under "task class name/source" when the task uses it. run() may be called from any
 * thread.
 */
public abstract class ImageTask implements Runnable {

    public enum CacheReadPolicy {
        /** A cached bitmap is used without loading. */
        PREFER_CACHE,
        /** Always loads; the cached bitmap is used only when loading fails. */
        PREFER_STREAM
    }

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, runnable -> {
        Thread thread = new Thread(runnable, "ImageTask");
        thread.setDaemon(true);
        return thread;
    });

    protected final String source;
    private final ImageTarget target;
    private final String cacheKey;
    private CacheReadPolicy cacheReadPolicy = CacheReadPolicy.PREFER_STREAM;

    protected ImageTask(ImageTarget target, String source, boolean cached) {
        this.target = target;
        this.source = source;
        this.cacheKey = cached ? getClass().getName() + "/" + source : null;
    }

    public ImageTask setCacheReadPolicy(CacheReadPolicy cacheReadPolicy) {
        this.cacheReadPolicy = cacheReadPolicy;
        return this;
    }

    /**
     * Runs on a worker thread; returns null (or throws) when there is no image.
     */
    protected abstract Bitmap load() throws Exception;

    @Override
    public void run() {
        target.setTag(R.id.elvivio_ui_image_task, this);
        BitmapMemoryCache cache = BitmapMemoryCache.getInstance();
        Bitmap cached = cacheKey != null && cacheReadPolicy == CacheReadPolicy.PREFER_CACHE ? cache.get(cacheKey) : null;
        if (cached != null) {
            deliver(cached);
            return;
        }
        EXECUTOR.execute(() -> {
            Bitmap bitmap = null;
            try {
                bitmap = load();
            } catch (Exception | OutOfMemoryError e) {
                Log.w("ImageTask", "No image from " + source, e);
            }
            if (cacheKey != null) {
                if (bitmap != null) cache.put(cacheKey, bitmap);
                else bitmap = cache.get(cacheKey);
            }
            deliver(bitmap);
        });
    }

    private void deliver(Bitmap bitmap) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> deliver(bitmap));
            return;
        }
        // A newer task for the same target makes this result stale.
        Object current = target.getTag(R.id.elvivio_ui_image_task);
        if (current == null || current == this) target.handleImageBitmap(bitmap);
    }
}
