/*
 * Connects AdapterDataSet to a RecyclerView adapter: the change hook calls the adapter's
 * notifyDataSetChanged, and move reports a single item move.
 */
package de.elvivio.adapter;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collection;

/**
 * An AdapterDataSet shown by a RecyclerView adapter.
 */
public class RecyclerAdapterDataSet<T> extends AdapterDataSet<T> {

    private final RecyclerView.Adapter<?> adapter;

    public RecyclerAdapterDataSet(RecyclerView.Adapter<?> adapter, Collection<? extends T> items) {
        super(items);
        this.adapter = adapter;
    }

    @Override
    protected void notifyDataSetChanged() {
        adapter.notifyDataSetChanged();
    }

    public void move(int fromPosition, int toPosition) {
        // toPosition counts in the shortened list; for example, move(1, 3) on [a,b,c,d] gives
        // [a,c,d,b].
        add(toPosition, remove(fromPosition));
        adapter.notifyItemMoved(fromPosition, toPosition);
    }
}
