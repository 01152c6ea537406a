/*
 * Watches its adapter and shows either itself or an optional empty view. With no adapter or zero
 * items, the empty view is VISIBLE and the list GONE; otherwise the reverse. The check runs when
 * the empty view or adapter is set, and when the adapter reports a full change, an insertion or a
 * removal. Only the two-argument setAdapter registers the observer.
 */
package de.elvivio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView that shows an empty view instead of itself while its adapter has no items.
 */
public class RecyclerViewEmptySupport extends RecyclerView {

    private View emptyView;
    /**
     * Moves and in-place range changes keep the item count, so these three callbacks are enough to
     * track emptiness.
     */
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public RecyclerViewEmptySupport(Context context) {
        super(context);
    }

    public RecyclerViewEmptySupport(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewEmptySupport(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }

    /**
     * Sets the adapter as swapAdapter does: removeAndRecycleExistingViews drops the views of the
     * old adapter instead of reusing them.
     */
    public void setAdapter(Adapter<?> adapter, boolean removeAndRecycleExistingViews) {
        Adapter<?> old = getAdapter();
        // The old adapter is unregistered before the swap, so its later changes no longer toggle
        // visibility.
        if (old != null) old.unregisterAdapterDataObserver(observer);
        swapAdapter(adapter, removeAndRecycleExistingViews);
        if (adapter != null) adapter.registerAdapterDataObserver(observer);
        // Checks the new adapter at once, because registering the observer alone reports nothing
        // until the next change.
        updateEmptyView();
    }

    private void updateEmptyView() {
        // Without an empty view, the list's own visibility is left alone.
        if (emptyView == null) return;
        boolean empty = getAdapter() == null || getAdapter().getItemCount() == 0;
        emptyView.setVisibility(empty ? VISIBLE : GONE);
        // Example: removing the last item makes the count 0, so the empty view shows and the list
        // goes GONE. The next insertion reverses this.
        setVisibility(empty ? GONE : VISIBLE);
    }
}
