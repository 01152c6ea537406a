/*
 * Shows each bitmap in an image view built in code rather than inflated. The view fills the list
 * in both directions and scales the whole page to fit, keeping its aspect ratio.
 */
package de.melterel.android.app.receiptUpload

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import de.elvivio.adapter.BaseRecyclerAdapter
import de.elvivio.adapter.BaseViewHolder

/**
 * The scanned pages, one full-width page per item.
 */
class PagesAdapter : BaseRecyclerAdapter<Bitmap>() {

    override fun inflateItemView(itemViewType: Int, parent: ViewGroup): View {
        return ImageView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
    }

    override fun fillItemView(holder: BaseViewHolder<Bitmap>) {
        (holder.itemView as ImageView).setImageBitmap(holder.item)
    }
}
