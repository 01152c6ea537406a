package de.elvivio.image;

import android.util.SparseArray;

/**
 * An image target that is no view: it keeps its tags itself.
 */
public abstract class SimpleImageTarget implements ImageTarget {

    private final SparseArray<Object> tags = new SparseArray<>();

    @Override
    public synchronized void setTag(int key, Object value) {
        tags.put(key, value);
    }

    @Override
    public synchronized Object getTag(int key) {
        return tags.get(key);
    }
}
