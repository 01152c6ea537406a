/*
 * Registers a DataSetObserver on its adapter. Every change, invalidation or setAdapter call
 * removes all children and builds new ones through getView with no convertView. Nothing is
 * recycled, so each rebuild costs one new view per item.
 */
package de.elvivio.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * LinearLayout that shows one child per item of its adapter, for short lists inside scrolling
 * content. It rebuilds the children whenever the adapter's data changes.
 */
public class LinearAdapterLayout extends LinearLayout {

    private ListAdapter adapter;
    /**
     * One final observer instance, so exactly the registered object can be unregistered later.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }

        @Override
        public void onInvalidated() {
            fill();
        }
    };

    public LinearAdapterLayout(Context context) {
        super(context);
    }

    public LinearAdapterLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearAdapterLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ListAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(ListAdapter adapter) {
        // Detaches from the previous adapter so its later changes no longer rebuild this layout.
        if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        if (adapter != null) adapter.registerDataSetObserver(observer);
        fill();
    }

    private void fill() {
        removeAllViews();
        // A null adapter leaves the layout without children.
        if (adapter == null) return;
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter supply a fresh view. Passing this layout as
            // parent lets the adapter inflate with matching layout parameters.
            addView(adapter.getView(i, null, this));
        }
    }
}
