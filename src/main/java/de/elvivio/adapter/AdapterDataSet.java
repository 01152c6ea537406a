/*
 * An ArrayList whose replaceAll and removeAll call the subclass's notifyDataSetChanged hook after
 * changing the list. The other mutators inherited from ArrayList, such as add or remove, send no
 * notice.
 */
package de.elvivio.adapter;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list that tells the adapter showing it about its changes.
 */
public abstract class AdapterDataSet<T> extends ArrayList<T> {

    protected AdapterDataSet(Collection<? extends T> items) {
        super(items);
    }

    protected abstract void notifyDataSetChanged();

    public void replaceAll(Collection<? extends T> items) {
        clear();
        addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public boolean removeAll(Collection<?> items) {
        boolean changed = super.removeAll(items);
        // When no element was removed, nothing is notified.
        if (changed) notifyDataSetChanged();
        return changed;
    }
}
