/*
 * Downloads the image at the source URL on an ImageTask worker with the memory cache enabled, then
 * decodes the full response bytes.
 */
package de.elvivio.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image with HttpURLConnection, so the installed HttpResponseCache applies.
 */
public class ImageUrlTask extends ImageTask {

    public ImageUrlTask(ImageTarget target, String url) {
        super(target, url, true);
    }

    @Override
    protected Bitmap load() throws Exception {
        // A null or empty URL gives no bitmap, so ImageTask falls back to any cached bitmap.
        if (TextUtils.isEmpty(source)) return null;
        HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
        // For error statuses, getInputStream throws, and ImageTask logs that as no image.
        try (InputStream in = connection.getInputStream()) {
            // Read to the end, so the response cache stores the body.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            // decodeByteArray returns null for bytes that are no decodable image.
            return BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
        } finally {
            connection.disconnect();
        }
    }
}
