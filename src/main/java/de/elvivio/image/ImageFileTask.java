package de.elvivio.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

/**
 * Decodes an image file, without the memory cache (the files are large and read once).
 */
public class ImageFileTask extends ImageTask {

    public ImageFileTask(ImageTarget target, String path) {
        super(target, path, false);
    }

    @Override
    protected Bitmap load() {
        return TextUtils.isEmpty(source) ? null : BitmapFactory.decodeFile(source);
    }
}
