/*
 * Binds coupons into rows of a recycler list. inflateItemView inflates the coupon layout for each
 * row, and fillItemView fills the row's image, saving text, title and "Gültig bis" date label from
 * the bound coupon. One date formatter in the companion object serves every instance.
 */
package de.melterel.android.app.start

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import de.elvivio.adapter.BaseRecyclerAdapter
import de.elvivio.adapter.BaseViewHolder
import de.elvivio.widget.AsyncImageView
import de.melterel.android.R
import de.melterel.android.app.start.ImageLoadingAnimationHelper.setImageUrlWithAnimation
import de.melterel.android.model.BranchInfo
import java.text.SimpleDateFormat

class CouponAdapter(val context:Context):BaseRecyclerAdapter<BranchInfo.Coupon>() {

	override fun inflateItemView(itemViewType: Int, parent: ViewGroup): View {
		val inflater = LayoutInflater.from(context)
		return inflater.inflate(R.layout.item_start_coupon, parent, false)
	}

	override fun fillItemView(holder: BaseViewHolder<BranchInfo.Coupon>) {
		// The placeholder resource shows, and pulses, until the landscape image arrives. The
		// loading and fade-in come from setImageUrlWithAnimation.
		holder.itemView.findViewById<AsyncImageView>(R.id.image).setImageUrlWithAnimation(holder.item.landscapeImage, R.drawable.transparent_16_9)
		holder.itemView.findViewById<TextView>(R.id.text_save_amount).text = holder.item.facevalueText
		holder.itemView.findViewById<TextView>(R.id.text_title).text = holder.item.name
		// With the dd.MM.yyyy pattern, day and month are padded to two digits and the year has
		// four.
		holder.itemView.findViewById<TextView>(R.id.text_valid_until).text = "Gültig bis "+dateFormat.format(holder.item.endDate)
	}

	companion object {
		private val dateFormat = SimpleDateFormat("dd.MM.yyyy")
	}
}
