/*
 * Grid layout that tracks which of its Checkable children are checked. onViewAdded registers them,
 * and clicks toggle them and feed onCheckedChanged. That updates the checked positions and
 * notifies the listener. In radio-group mode, checking a child first unchecks the earlier one, and
 * a click cannot uncheck the only checked child. Removing a child drops its position and shifts
 * later ones down.
 */
package de.elvivio.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable
import android.widget.GridLayout
import java.util.Collections

class CheckableGridLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : GridLayout(context, attrs, defStyleAttr) {
    /**
     * Positions in checkables, not child indices: with children [label, A, B], B is at position 1.
     */
    private var checkedChildrenIndices = mutableListOf<Int>()
    private val checkables = mutableListOf<View>()

    private var listener: OnCheckedChangeListener? = null
    var isRadioGroup = false

    init {
        val typedArray = context.theme.obtainStyledAttributes(attrs, de.melterel.android.R.styleable.CheckableGridLayout, 0, 0)
        try {
            // Index 0 of the CheckableGridLayout styleable holds the radio-group flag, and it
            // defaults to false when absent.
            isRadioGroup = typedArray.getBoolean(0, false)
        } finally {
            typedArray.recycle()
        }
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        if (child is Checkable) addCheckableView(child)
    }

    override fun onViewRemoved(child: View) {
        super.onViewRemoved(child)
        val index = checkables.indexOf(child)
        if (index < 0) return
        checkables.removeAt(index)
        // The removed child's check goes with it; the checks after it move down one position.
        checkedChildrenIndices = checkedChildrenIndices.filter { it != index }.map { if (it > index) it - 1 else it }.toMutableList()
    }

    fun addCheckableView(view: View) {
        checkables.add(view)
        // Replaces any click listener the view already had.
        view.setOnClickListener {
            val checkable = it as Checkable
            if (isToggleAllowed(it)) {
                checkable.toggle()
                onCheckedChanged(checkable, checkable.isChecked)
            }
        }
    }

    /**
     * A click is refused only when all three hold: radio mode, exactly one child checked, and that
     * child is the one clicked. With B checked, clicking B does nothing; clicking A checks A and
     * unchecks B.
     */
    private fun isToggleAllowed(view: View) = !getCheckedChildrenList().contains(view) || checkedChildrenIndices.size != 1 || !isRadioGroup

    fun setOnCheckedChangeListener(listener: OnCheckedChangeListener?) {
        this.listener = listener
    }

    fun getCheckedChildrenIds(): List<Int?> {
        return getCheckedChildrenList().map { it?.id }.toMutableList()
    }

    private fun getCheckedChildrenList(): MutableList<View?> {
        return checkedChildrenIndices.map { getCheckableChildAt(it) as View? }.toMutableList()
    }

    fun checkChildAt(childIdx: Int) {
        check(getCheckableChildAt(childIdx), true)
    }

    fun check(childId: Int) {
        check(findViewById<View>(childId) as Checkable, true)
    }

    fun clearAllChecks() {
        // Iterate over a copy, clearing a check removes it from the list.
        checkedChildrenIndices.toList().forEach {
            clearCheck(it)
        }
    }

    fun clearCheck(childIdx: Int) {
        check(getCheckableChildAt(childIdx), false)
    }

    /**
     * With a null checkable, onCheckedChanged receives false for position -1, which is never in
     * the list, so nothing changes.
     */
    protected fun check(checkable: Checkable?, check: Boolean) {
        checkable?.isChecked = check
        onCheckedChanged(checkable, checkable != null && checkable.isChecked)
    }

    /**
     * The listener fires only when the list actually changes, so checking an already checked child
     * sends no second notification.
     */
    protected fun onCheckedChanged(child: Checkable?, isChecked: Boolean) {
        val index = indexOfCheckableChild(child)
        if (isChecked) {
            if (!checkedChildrenIndices.contains(index)) {
                if (isRadioGroup) {
                    uncheckPreviouslyCheckedChild()
                }
                checkedChildrenIndices.add(index)
                listener?.onCheckedChanged(this, index)
            }
        } else {
            if (checkedChildrenIndices.contains(index)) {
                checkedChildrenIndices.remove(index)
                listener?.onCheckedChanged(this, index)
            }
        }
    }

    private fun uncheckPreviouslyCheckedChild() {
        if (checkedChildrenIndices.isNotEmpty()) {
            // In radio mode the list holds at most one position, so first() is the only checked
            // child. uncheck() sets the view directly rather than through check(), which is why
            // the listener is notified here before the list is cleared.
            val checkable = getCheckableChildAt(checkedChildrenIndices.first())
            checkable?.let {
                it.uncheck()
            }
            listener?.onCheckedChanged(this, checkedChildrenIndices.first())
            checkedChildrenIndices.clear()
        }
    }

    fun getCheckableChildAt(index: Int): Checkable? {
        // Positions out of range give null instead of throwing.
        return if (index >= 0 && index < checkables.size) checkables[index] as Checkable else null
    }

    fun getCheckableChildren(): List<View> {
        // A read-only view of the live list, so later adds and removes show through.
        return Collections.unmodifiableList(checkables)
    }

    private fun indexOfCheckableChild(child: Checkable?): Int {
        return checkables.indexOf(child as View?)
    }

    /**
     * Member extension, usable only inside a CheckableGridLayout scope.
     */
    fun Checkable.uncheck() {
        this.isChecked = false
    }

    /**
     * Receives a checkables position, not a child index. The same call reports both checks and
     * unchecks, so in radio mode one click gives two calls: old position, then new.
     */
    fun interface OnCheckedChangeListener {
        fun onCheckedChanged(group: CheckableGridLayout?, checkedIndex: Int)
    }
}
