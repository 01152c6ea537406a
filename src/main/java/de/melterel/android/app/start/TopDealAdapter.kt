/*
 * Shows TopDeal images in a RecyclerView and advances the list by one item every three seconds.
 * The constructor starts a TimerHandler whose callback does the scrolling, and the recycler's
 * attach-state listener pauses and resumes that timer. Each row is inflated from
 * item_start_topdeal, and the deal's image URL is loaded into its image view.
 */
package de.melterel.android.app.start

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.elvivio.adapter.BaseRecyclerAdapter
import de.elvivio.adapter.BaseViewHolder
import de.elvivio.util.TimerHandler
import de.elvivio.widget.AsyncImageView
import de.melterel.android.R

class TopDealAdapter(val context: Context, val recycler: RecyclerView)
    : BaseRecyclerAdapter<TopDeal>() {

    private val timerHandler = TimerHandler()

    init {
        // Auto-scrolls to the next top deal every 3 seconds while the list is idle
        timerHandler.start({
            val layoutManager = recycler.layoutManager
            // Skipping non-idle states keeps the timer from interrupting a user's drag or a scroll
            // that is still settling.
            if (layoutManager is LinearLayoutManager && recycler.scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                val linearLayoutManager = layoutManager
                if (linearLayoutManager.itemCount > 0) {
                    // With five items and item 4 first visible, (4 + 1) % 5 = 0, so the list wraps
                    // back to the first deal.
                    val scrollIndex = (linearLayoutManager.findFirstVisibleItemPosition() + 1) % linearLayoutManager.itemCount
                    recycler.smoothScrollToPosition(scrollIndex)
                }
            }
        }, 3000L, 3000L)
        // The timer runs only while the list is on screen, so a closed screen is not kept by it.
        recycler.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = timerHandler.resume()
            override fun onViewDetachedFromWindow(v: View) = timerHandler.pause()
        })
    }

    override fun fillItemView(holder: BaseViewHolder<TopDeal>) {
        // The view lookup is nullable, so a row layout without an image view is left as inflated.
        holder.itemView.findViewById<AsyncImageView?>(R.id.image)?.let {
            setImageUrlWithAnimation(it, holder.item.image, R.drawable.transparent_16_9)
        }
    }

    override fun inflateItemView(itemViewType: Int, parent: ViewGroup): View {
        // attachToRoot is false because the RecyclerView adds the returned view to the parent
        // itself.
        return LayoutInflater.from(context).inflate(R.layout.item_start_topdeal, parent, false)
    }
}
