/*
 * Shows one ViewPager page per list item. instantiateItem builds the page through createPage, adds
 * it to the container and returns the view itself as the page key, which isViewFromObject and
 * destroyItem rely on.
 */
package de.elvivio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * Pager adapter with one page per item; subclasses only build the pages.
 */
public abstract class SimplePagerAdapter<T> extends PagerAdapter {

    protected final Context context;
    protected final List<T> items;

    public SimplePagerAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
    }

    public abstract View createPage(LayoutInflater inflater, int position);

    @Override
    public int getCount() {
        // A null list gives no pages.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = createPage(LayoutInflater.from(context), position);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast holds because every key this adapter returns is the View added in
        // instantiateItem.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
