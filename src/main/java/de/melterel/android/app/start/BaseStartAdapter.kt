/*
 * Base adapter for start-screen lists that ignores item selection and stops a row's animations
 * once that row leaves the window.
 */
package de.melterel.android.app.start

import android.view.ViewGroup

import de.elvivio.adapter.BaseRecyclerAdapter
import de.elvivio.adapter.BaseViewHolder

abstract class BaseStartAdapter<T> : BaseRecyclerAdapter<T>() {

    override fun selectItem(position: Int) {
        // do nothing
    }

    override fun onViewDetachedFromWindow(holder: BaseViewHolder<T>) {
        holder.itemView.clearAnimation()
        if (holder.itemView is ViewGroup) {
            val group = holder.itemView as ViewGroup
            // Only direct children are cleared; views nested deeper keep their animations.
            for (i in 0..group.childCount - 1) {
                group.getChildAt(i).clearAnimation()
            }
        }
    }
}
