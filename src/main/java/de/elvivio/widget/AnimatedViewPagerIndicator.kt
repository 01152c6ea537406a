/*
 * Adapts PageIndicatorView to the ViewPagerIndicator interface: the colour setters and
 * attachToViewPager forward to the library's own methods. Auto-visibility is switched off at
 * construction, leaving visibility to the caller.
 */
package de.elvivio.widget

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager
import com.rd.PageIndicatorView

class AnimatedViewPagerIndicator : PageIndicatorView, ViewPagerIndicator {

    override fun setSelectedColor(color: Int) {
        super.setSelectedColor(color)
    }

    override fun setUnselectedColor(color: Int) {
        super.setUnselectedColor(color)
    }

    /**
     * Both shorter constructors chain to the three-argument one, so setAutoVisibility(false) runs
     * however the view is created.
     */
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setAutoVisibility(false)
    }

    override fun attachToViewPager(viewPager: ViewPager) {
        super.setViewPager(viewPager)
    }
}
