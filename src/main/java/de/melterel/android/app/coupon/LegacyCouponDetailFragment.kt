/*
 * Shows one coupon in a full-screen dialog and lets the user activate it and change its activation
 * count, or open a redeem dialog when the branch is a single-coupon branch. Arguments hold either
 * serialized branch, info and coupon objects or only the two ids. onCreateView reads them.
 * onResume draws whatever is already held and then reloads the branch from the API, redrawing when
 * the coupon id is found there. The activation controls are derived from the coupon's
 * activationCount and the branch's TAN flag, using view fields that onViewCreated must set first.
 * The companion object builds argument bundles, container-activity intents and a deep-link parser
 * that maps two path segments to branch and coupon ids.
 */
package de.melterel.android.app.coupon

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import de.elvivio.app.FragmentContainerActivity
import de.elvivio.http.APIResultHandler
import de.elvivio.http.HttpResult
import de.elvivio.json.JsonUtils
import de.elvivio.widget.AsyncImageView
import de.elvivio.widget.LinearAdapterLayout
import de.melterel.android.R
import de.melterel.android.api.ApiCalls
import de.melterel.android.app.brochures.TrackingEventName
import de.melterel.android.app.components.FullScreenDialogFragment
import de.melterel.android.app.rating.RatingEvent
import de.melterel.android.app.rating.RatingManager
import de.melterel.android.deeplink.SimpleUriParser
import de.melterel.android.deeplink.UriParser
import de.melterel.android.model.Branch
import de.melterel.android.model.BranchInfo
import de.melterel.android.model.CouponFacebookTrackingInfo
import de.melterel.android.model.FullBranch
import de.melterel.android.tracking.FacebookTracking
import de.melterel.android.tracking.FirebaseTracking
import de.melterel.android.tracking.Tracking
import java.io.Serializable

class LegacyCouponDetailFragment : FullScreenDialogFragment() {
	private var branch: Branch? = null
	private var info: BranchInfo? = null
	private var coupon: BranchInfo.Coupon? = null
	private lateinit var branchId: String
	private lateinit var couponId: String

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val args = requireArguments()

		// Missing keys leave these null. With the id-only bundle nothing is drawn until reload()
		// finds the coupon.
		coupon = if (args.containsKey(ARG_COUPON)) args.readArgument<BranchInfo.Coupon>(ARG_COUPON) else null
		info = if (args.containsKey(ARG_BRANCH_INFO)) args.readArgument<BranchInfo>(ARG_BRANCH_INFO) else null
		branch = if (args.containsKey(ARG_BRANCH)) args.readArgument<Branch>(ARG_BRANCH) else null

		// Explicit id arguments win; otherwise the ids are taken from the deserialized branch and
		// coupon, which reload() later needs to query and match.
		branchId = args.getString(ARG_BRANCH_ID, branch?.posId.orEmpty())
		couponId = args.getString(ARG_COUPON_ID, coupon?.couponUUID.orEmpty())

		return inflater.inflate(R.layout.fragment_coupon_detail, container, false)
	}

	// Reads a bundle value stored as Parcelable, Serializable, primitive or JSON string
	private inline fun <reified T : Any> Bundle.readArgument(key: String): T? {
		// Parcelable is tested before Serializable, so a type implementing both is read as
		// Parcelable. The primitive branches return the Bundle default (0 or false) for a missing
		// key, and any other type is parsed from a JSON string.
		return when {
			Parcelable::class.java.isAssignableFrom(T::class.java) -> getParcelable<Parcelable>(key) as T?
			Serializable::class.java.isAssignableFrom(T::class.java) -> getSerializable(key) as T?
			else -> when (T::class) {
				String::class -> getString(key) as T?
				Int::class -> getInt(key) as T
				Long::class -> getLong(key) as T
				Float::class -> getFloat(key) as T
				Boolean::class -> getBoolean(key) as T
				else -> JsonUtils.readFromContent(getString(key), T::class.java)
			}
		}
	}

	private var textFixActivated: View? = null
	private var buttonActivate: TextView? = null

	private var buttonsUpDown: View? = null
	private var buttonUp: View? = null
	private var buttonDown: View? = null
	private var textCount: TextView? = null

	override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
		super.onViewCreated(rootView, savedInstanceState)

		FirebaseTracking.getInstance().trackScreen(requireActivity(), R.string.tracking_screen_coupon_detail)

		textFixActivated = rootView.findViewById(R.id.text_fixactivated)

		buttonActivate = rootView.findViewById(R.id.button_activate)

		buttonsUpDown = rootView.findViewById(R.id.buttons_up_down)
		buttonUp = rootView.findViewById(R.id.button_up)
		buttonDown = rootView.findViewById(R.id.button_down)
		textCount = rootView.findViewById(R.id.text_activation_count)

		// A single-coupon branch opens the redeem dialog with a one-element list. Otherwise
		// setting the count to 1 swaps the activate button for the up/down controls.
		buttonActivate?.setOnClickListener {
			if (info!!.isSingleCoupon) {
				val couponsToRedeem = ArrayList<BranchInfo.Coupon?>()
				couponsToRedeem.add(coupon)
				val dialog = LegacyRedeemCouponsFragment.createInstance(branch!!, info!!, couponsToRedeem)
				dialog.show(parentFragmentManager, null)
			} else {
				coupon!!.activationCount = 1
				updateActivationStatus()
			}
		}
		// Bounds are enforced only through the enabled state that updateActivationStatus gives the
		// up and down buttons.
		buttonUp?.setOnClickListener {
			coupon!!.activationCount += 1
			updateActivationStatus()
		}
		buttonDown?.setOnClickListener {
			coupon!!.activationCount -= 1
			updateActivationStatus()
		}

		rootView.findViewById<View>(R.id.button_close).setOnClickListener {
			dismiss()
		}
	}

	/**
	 * Every dismiss adds to the rating score. The activity is finished only when the id-based
	 * bundle asked for it, as the deep-link intent does by default, so closing the dialog also
	 * leaves the container activity.
	 */
	override fun dismiss() {
		super.dismiss()

		RatingManager.increaseScoreAndRequestRating(RatingEvent.CLOSE_DETAIL, activity)

		if (requireArguments().getBoolean(ARG_FINISH_ON_DISMISS, false)) {
			activity?.finish()
		}
	}

	/**
	 * The button label is set even without a coupon, and the method returns early when there is
	 * none. Each call logs the Facebook view event and, with a branch, the preview event, so a
	 * resume followed by a successful reload logs them twice.
	 */
	private fun updateCoupon(rootView: View) {
		if (info != null) {
			buttonActivate?.text = if (info!!.isSingleCoupon) "Einlösen" else "Aktivieren"
		}

		val coupon = this.coupon ?: return
		FacebookTracking.instance.logEvent("coupon_detail_view", CouponFacebookTrackingInfo(coupon).createParams())

		// branch.retailer, posId and the coupon UUID must all be non-null here.
		branch?.let { branch ->
			Tracking.trackCouponEvent(TrackingEventName.COUPON_PREVIEW, branch.retailer!!.id, branch.posId!!, coupon.couponUUID!!)
		}

		rootView.findViewById<TextView>(R.id.text_name).text = coupon.name
		rootView.findViewById<TextView>(R.id.text_condition).text = coupon.condition
		rootView.findViewById<TextView>(R.id.text_label).text = coupon.facevalueText
		rootView.findViewById<TextView>(R.id.text_date).text = coupon.dateText
		rootView.findViewById<TextView>(R.id.text_disclaimer).text = coupon.disclaimer

		rootView.findViewById<AsyncImageView>(R.id.image_header).setImageUrl(coupon.headerImage)
		rootView.findViewById<AsyncImageView>(R.id.image_brand).setImageUrl(coupon.brandImage)

		// Needs info to be non-null as well, since updateActivationStatus dereferences it.
		updateActivationStatus()

		rootView.findViewById<LinearAdapterLayout>(R.id.list_products).apply {
			adapter = ProductsAdapter(layoutInflater, coupon.rebatableItems)
		}
	}

	override fun onResume() {
		super.onResume()
		// Draws the cached state at once; reload() then refreshes it asynchronously.
		view?.let { updateCoupon(it) }

		reload()
	}

	/**
	 * Fetches the full branch by branchId and keeps only the coupon whose UUID equals couponId. On
	 * an error or no match the current fields stay untouched. The view check skips drawing when
	 * the callback arrives after the view is gone.
	 */
	private fun reload() {
		ApiCalls().getBranchInfo(APIResultHandler<FullBranch> { statuscode, data, error ->
			if (HttpResult.isStatusOK(statuscode) && data != null) {
				val coupon = data.couponItems?.firstOrNull { it.couponUUID == couponId }

				if (coupon != null) {
					this.coupon = coupon
					branch = Branch.from(data)
					info = BranchInfo.from(data)

					view?.let { updateCoupon(it) }
				}
			}
		}, branchId)
	}

	/**
	 * Example, non-TAN branch: count 0 shows the activate button and hides up/down with down
	 * disabled. Count 2 with maxActivations 3 shows up/down with both enabled. Count 3 disables
	 * up. On a TAN branch both controls are hidden and the fixed-activated text is shown whatever
	 * the count.
	 */
	private fun updateActivationStatus() {
		val coupon = this.coupon!!

		val activationCount = coupon.activationCount
		textCount!!.text = activationCount.toString()

		buttonActivate!!.visibility = when {
			activationCount <= 0 -> when {
				info!!.isTanBranch -> View.INVISIBLE
				else -> View.VISIBLE
			}
			else -> View.INVISIBLE
		}

		buttonsUpDown!!.visibility = when {
			activationCount > 0 -> when {
				info!!.isTanBranch -> View.INVISIBLE
				else -> View.VISIBLE
			}
			else -> View.INVISIBLE
		}

		buttonUp!!.isEnabled = activationCount < this.coupon!!.maxActivations
		buttonDown!!.isEnabled = activationCount > 0

		textFixActivated!!.visibility = when {
			info!!.isTanBranch -> View.VISIBLE
			else -> View.INVISIBLE
		}
	}

	/**
	 * Supplies the coupon's rebatable products to a LinearAdapterLayout. The item id is the
	 * product's GTIN.
	 */
	private class ProductsAdapter(private val inflater: LayoutInflater, private val items: List<BranchInfo.RebatableInfo>) : BaseAdapter() {
		override fun getCount(): Int {
			return items.size
		}

		override fun getItem(position: Int): Any {
			return items[position]
		}

		override fun getItemId(position: Int): Long {
			return items[position].gtin
		}

		override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
			// A recycled row is reused; only the name and GTIN texts are rebound.
			val view = convertView ?: inflater.inflate(R.layout.item_rebatable, parent, false)

			val item = getItem(position) as BranchInfo.RebatableInfo

			view.findViewById<TextView>(R.id.text_name).text = item.name
			view.findViewById<TextView>(R.id.text_gtin).text = item.gtin.toString()

			return view
		}
	}

	companion object {

		/**
		 * Takes the first two path segments under the coupon host as branch id and coupon id,
		 * ignoring any extra ones. Fewer than two segments raises IndexOutOfBoundsException, which
		 * yields a null intent.
		 */
		var URI_PARSER: UriParser = object : SimpleUriParser("melterel", HOST_COUPONS) {
			override fun getIntentFromPathSegments(context: Context, pathSegments: List<String>): Intent? {
				try {
					val branchId = pathSegments[0]
					val couponId = pathSegments[1]
					return createIntent(context, branchId, couponId)
				} catch (ignore: NumberFormatException) {

				} catch (ignore: IndexOutOfBoundsException) {

				}

				return null
			}
		}

		private const val HOST_COUPONS = "coupon"

		private const val ARG_BRANCH_ID = "BranchId"
		private const val ARG_COUPON_ID = "CouponId"
		private const val ARG_BRANCH = "Branch"
		private const val ARG_BRANCH_INFO = "BranchInfo"
		private const val ARG_COUPON = "Coupon"
		private const val ARG_FINISH_ON_DISMISS = "FinishOnDismiss"

		/**
		 * This bundle has no finish flag, so dismissing does not finish the hosting activity.
		 */
		fun createArguments(branch: Branch, info: BranchInfo, coupon: BranchInfo.Coupon) = Bundle().apply {
			putSerializable(ARG_COUPON, coupon)
			putSerializable(ARG_BRANCH_INFO, info)
			putSerializable(ARG_BRANCH, branch)
		}

		/**
		 * finishOnDismiss defaults to true because this form is what the deep-link intent uses to
		 * open the fragment alone in a container activity.
		 */
		fun createArguments(branchId: String, couponId: String, finishOnDismiss: Boolean = true) = Bundle().apply {
			putString(ARG_BRANCH_ID, branchId)
			putString(ARG_COUPON_ID, couponId)
			putBoolean(ARG_FINISH_ON_DISMISS, finishOnDismiss)
		}

		private fun createIntent(context: Context, branchId: String, couponId: String): Intent {
			return FragmentContainerActivity.createIntent(context, FragmentContainerActivity::class.java, LegacyCouponDetailFragment::class.java, createArguments(branchId, couponId))
		}

		private fun createIntent(context: Context, branch: Branch, info: BranchInfo, coupon: BranchInfo.Coupon): Intent {
			return FragmentContainerActivity.createIntent(context, FragmentContainerActivity::class.java, LegacyCouponDetailFragment::class.java, createArguments(branch, info, coupon))
		}

		/**
		 * Used for in-app display when the full objects are already loaded, so the first draw
		 * needs no network call.
		 */
		@JvmStatic
		fun createInstance(branch: Branch, info: BranchInfo, coupon: BranchInfo.Coupon): LegacyCouponDetailFragment {
			val fragment = LegacyCouponDetailFragment()
			fragment.arguments = createArguments(branch, info, coupon)
			return fragment
		}
	}
}
