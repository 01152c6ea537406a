package de.elvivio.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.Checkable
import androidx.cardview.widget.CardView

/**
 * A CardView that keeps its own checked state and mirrors it onto its direct children as the
 * selected state.
 */
class CheckableCardView : CardView, Checkable {

    private var checked: Boolean = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // Ask the default implementation to create a drawable state array
        // for however many positive states we have.  In our case this is one,
        // for the checked state.
        val drawableState = super.onCreateDrawableState(extraSpace + 1)

        // If we're checked, then ask for a drawable state with our checked state.
        if (isChecked)
            // state_checked only appears after refreshDrawableState, which setChecked calls.
            CardView.mergeDrawableStates(drawableState, checkedStateSet)

        // Return the new drawable state.
        return drawableState
    }

    /**
     * Children get isSelected, not a checked state, so their selectors must react to
     * state_selected. Only direct children are set.
     */
    private fun setChildsChecked(checked: Boolean) {
        val childCount = childCount
        if (childCount > 0) {
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                child.isSelected = checked
                child.invalidate()
                child.refreshDrawableState()
            }
        }
    }

    override fun setChecked(checked: Boolean) {
        this.checked = checked
        // The card's own drawable state is refreshed before its children are updated.
        refreshDrawableState()

        setChildsChecked(checked)
    }

    // Implement Checkable's isChecked method.
    override fun isChecked(): Boolean {
        return this.checked
    }

    // Implement Checkable's toggle method.
    override fun toggle() {
        setChecked(!this.checked)
    }

    companion object {

        // Drawable state applied while checked.
        private val checkedStateSet = intArrayOf(android.R.attr.state_checked)
    }

    /**
     * Taps therefore reach only the card's own click listener, such as the one CheckableGridLayout
     * sets.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // Intercept all touch events so the children never receive them.
        return true
    }

}
