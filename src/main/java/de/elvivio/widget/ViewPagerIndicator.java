package de.elvivio.widget;

import androidx.viewpager.widget.ViewPager;

/**
 * A page indicator that follows a ViewPager.
 */
public interface ViewPagerIndicator {

    void setSelectedColor(int color);

    void setUnselectedColor(int color);

    void attachToViewPager(ViewPager viewPager);
}
