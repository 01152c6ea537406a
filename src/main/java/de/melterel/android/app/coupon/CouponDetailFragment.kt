/*
 * Shows a branch's coupons in a pager, with a footer giving the position and the validity date.
 * createInstance stores the items, BranchInfo, store and start index in the arguments. onCreate
 * reads the BranchInfo back, and createPagerAdapter hands it to CouponDetailAdapter. onCreate must
 * therefore run before the adapter is created.
 */
package de.melterel.android.app.coupon

import android.content.Context
import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.PagerAdapter
import de.elvivio.app.getValue
import de.elvivio.app.putValue
import de.elvivio.http.HttpResult
import de.melterel.android.R
import de.melterel.android.api.ApiCalls
import de.melterel.android.app.start.Store
import de.melterel.android.model.BranchInfo
import de.melterel.android.model.FullBranch

class CouponDetailFragment : MultiDetailFragment<BranchInfo.Coupon>() {

	/**
	 * Null until onCreate reads it. createPagerAdapter dereferences it with !!, so a fragment
	 * whose arguments lack it throws there.
	 */
	private var branchInfo: BranchInfo? = null

	/**
	 * Does nothing while the fragment has no view. At position 2 of 5 coupons it shows "3/5", and
	 * the date line uses that coupon's endDate.
	 */
	override fun updateFooter(position: Int, items: List<BranchInfo.Coupon>) {
		val view = view

		if (view != null) {
			val textPosition = view.findViewById<TextView>(R.id.text_position)
			val textValidUntil = view.findViewById<TextView>(R.id.text_valid_until)
			textPosition.text = "${position + 1}/${items.size}"
			textValidUntil.text = "Gültig bis " + dateFormat.format(items[position].endDate)
		}
	}

	override fun createPagerAdapter(context: Context, parentFragmentManager: FragmentManager, items: List<BranchInfo.Coupon>): PagerAdapter {
		return CouponDetailAdapter(context, parentFragmentManager, branchInfo!!, items)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		val arguments = arguments
		if (arguments != null) {
			branchInfo = arguments.getValue(KEY_BRANCH_INFO)
		}
	}

	private fun reload() {
		val store = store
		if (store != null) {
			ApiCalls().getBranchInfo({ responseCode: Int, branch: FullBranch?, e: Throwable? ->
				HttpResult.isStatusOK(responseCode)
			}, store.posId)
		}
	}

	companion object {

		private const val KEY_BRANCH_INFO = "BranchInfo"

		/**
		 * store may be null and is stored as given, while items go into the arguments as an array.
		 */
		fun createInstance(store: Store?, branchInfo: BranchInfo, items: List<BranchInfo.Coupon>, index: Int): CouponDetailFragment {
			return CouponDetailFragment().also {
				it.arguments = Bundle().also { arguments ->
					arguments.putValue(MultiDetailFragment.KEY_ITEMS, items.toTypedArray())
					arguments.putValue(KEY_BRANCH_INFO, branchInfo)
					arguments.putValue(MultiDetailFragment.KEY_STORE, store)
					arguments.putValue(MultiDetailFragment.KEY_INDEX, index)
				}
			}
		}
	}
}
