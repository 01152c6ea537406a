/*
 * Backs a RecyclerView with a list of items and one selected position. onCreateViewHolder has
 * inflateItemView build each row and wires the row's click and long-click once per holder.
 * onBindViewHolder stores the item in the holder, attaches the click listeners registered by view
 * id, then calls fillItemView. A row click first moves the selection through selectItem, which
 * redraws the old and new rows, and only then reports the holder.
 */
package de.elvivio.adapter;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over a list of items: subclasses only inflate and fill the rows. A click on a row selects
 * it and reports it to the item click listener.
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<BaseViewHolder<T>> {

    public interface OnItemClickListener<T> {
        void onItemClick(BaseViewHolder<T> holder);
    }

    public interface OnItemLongClickListener<T> {
        boolean onItemLongClick(BaseViewHolder<T> holder);
    }

    public interface OnItemViewClickListener<T> {
        void onItemViewClick(BaseViewHolder<T> holder, View view);
    }

    /**
     * May be null, in which case getItemCount reports 0 and getItem must not be called.
     */
    private List<T> dataSet;
    /**
     * NO_POSITION (-1) means nothing is selected. Inserts or removals do not shift it; only
     * setDataSet and selectItem change it.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    private OnItemClickListener<T> onItemClickListener;
    private OnItemLongClickListener<T> onItemLongClickListener;
    /**
     * Keyed by view id, so registering again for the same id replaces the earlier listener.
     */
    private final SparseArray<OnItemViewClickListener<T>> itemViewClickListeners = new SparseArray<>();

    public BaseRecyclerAdapter() {
    }

    public BaseRecyclerAdapter(List<T> dataSet) {
        this.dataSet = dataSet;
    }

    public abstract View inflateItemView(int viewType, ViewGroup parent);

    public abstract void fillItemView(BaseViewHolder<T> holder);

    public List<T> getDataSet() {
        return dataSet;
    }

    public void setDataSet(List<T> dataSet) {
        setDataSet(dataSet, false);
    }

    /**
     * Keeps the list itself (null allowed), or a copy of it when createNew is set, and clears the
     * selection.
     */
    public void setDataSet(List<T> dataSet, boolean createNew) {
        // With createNew, the adapter holds its own ArrayList and later changes to the caller's
        // list do not reach it; otherwise both share one list.
        this.dataSet = createNew && dataSet != null ? new ArrayList<>(dataSet) : dataSet;
        selectedPosition = RecyclerView.NO_POSITION;
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        return dataSet.get(position);
    }

    @Override
    public int getItemCount() {
        return dataSet == null ? 0 : dataSet.size();
    }

    /**
     * Selects the row at position and redraws the old and new one; -1 clears the selection.
     */
    public void selectItem(int position) {
        int old = selectedPosition;
        selectedPosition = position;
        // The old row is redrawn only if it still exists; for example, old 5 is skipped after the
        // list shrank to 3 items.
        if (old >= 0 && old < getItemCount()) notifyItemChanged(old);
        // Selecting the row that is already selected redraws it once, through the first check;
        // selecting -1 redraws only the old row.
        if (position >= 0 && position != old) notifyItemChanged(position);
    }

    public boolean isItemSelected(int position) {
        return position >= 0 && position == selectedPosition;
    }

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener<T> listener) {
        onItemLongClickListener = listener;
    }

    public void setOnItemViewClickListener(@IdRes int viewId, OnItemViewClickListener<T> listener) {
        itemViewClickListeners.put(viewId, listener);
    }

    @Override
    public BaseViewHolder<T> onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder<T> holder = new BaseViewHolder<>(inflateItemView(viewType, parent));
        // Set before any fillItemView, so a row's own listeners set there win.
        holder.itemView.setOnClickListener(v -> {
            // The position is read at click time, since the holder may have moved or been removed
            // after binding.
            int position = holder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            selectItem(position);
            if (onItemClickListener != null) onItemClickListener.onItemClick(holder);
        });
        // Returns false, leaving the long click unconsumed, when there is no listener or the row
        // is gone.
        holder.itemView.setOnLongClickListener(v -> onItemLongClickListener != null
                && holder.getAdapterPosition() != RecyclerView.NO_POSITION
                && onItemLongClickListener.onItemLongClick(holder));
        return holder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder<T> holder, int position) {
        holder.setItem(getItem(position));
        for (int i = 0; i < itemViewClickListeners.size(); i++) {
            int viewId = itemViewClickListeners.keyAt(i);
            View view = holder.itemView.findViewById(viewId);
            // The listener is looked up at click time, so replacing it by id also reaches rows
            // that were already bound.
            if (view != null) view.setOnClickListener(v -> itemViewClickListeners.get(viewId).onItemViewClick(holder, v));
        }
        // Runs after setItem, so holder.getItem() already returns this position's item.
        fillItemView(holder);
    }
}
