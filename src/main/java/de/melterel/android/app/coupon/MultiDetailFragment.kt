/*
 * A full-screen dialog that shows a swipeable pager of detail items of one generic type, with an
 * optional store header and a footer that changes with the page. onCreate unpacks the items, the
 * required start index, an optional store and an optional coupon id from the arguments.
 * onViewCreated then builds the loading states, fills the store header, installs the subclass's
 * adapter, jumps to the start page and shows the success frame. Subclasses supply the adapter and
 * the footer logic. When the items are Cashback, each page selection also sends a deal-click
 * tracking call.
 */
package de.melterel.android.app.coupon

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import de.elvivio.graphics.MetricUtils
import de.elvivio.json.JsonUtils
import de.elvivio.uicomponents.loading.state.StatefulLoadingComponent
import de.elvivio.uicomponents.loading.state.behaviour.ViewStateBehaviour
import de.elvivio.widget.AsyncImageView
import de.melterel.android.R
import de.melterel.android.api.ApiCalls
import de.melterel.android.app.components.FullScreenDialogFragment
import de.melterel.android.app.start.Cashback
import de.melterel.android.app.start.Store

import java.io.Serializable
import java.text.SimpleDateFormat

abstract class MultiDetailFragment<T> : FullScreenDialogFragment() {
    companion object {
        const val KEY_ITEMS = "Items"
        const val KEY_INDEX = "Index"
        const val KEY_STORE = "Store"
        const val KEY_COUPON_ID = "CouponId"
        /**
         * One formatter in the companion, so every instance and subclass shares the same
         * day.month.year object.
         */
        val dateFormat = SimpleDateFormat("dd.MM.yyyy")
    }

    protected var store: Store? = null

    private var items: List<T>? = null
    private var startIndex = 0
    private var couponId: String? = null

    private lateinit var loadingComponent: StatefulLoadingComponent


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without arguments, items stays null and the items!! uses in onViewCreated throw, so
        // callers must always pass a bundle with at least the items and the index.
        arguments?.let { args ->
            @Suppress("UNCHECKED_CAST")
            items = (args.getSerializable(KEY_ITEMS) as Array<T>).toList()

            // A missing index throws IllegalStateException rather than defaulting to page 0.
            val index = if (args.containsKey(KEY_INDEX)) args.getSerializable(KEY_INDEX) as Int else null
            startIndex = index ?: throw IllegalStateException("Bundle value 'Index' not found")

            // The branch is picked by whether the Store class implements Parcelable or
            // Serializable, falling back to a JSON string. A missing key gives null, and the
            // header is then left as laid out.
            store = when {
                !args.containsKey(KEY_STORE) -> null
                Parcelable::class.java.isAssignableFrom(Store::class.java) -> args.getParcelable<Parcelable>(KEY_STORE) as Store?
                Serializable::class.java.isAssignableFrom(Store::class.java) -> args.getSerializable(KEY_STORE) as Store?
                else -> JsonUtils.readFromContent<Store?>(args.getString(KEY_STORE), Store::class.java)
            }
            // Optional; a missing key leaves it null.
            couponId = args.run { if (containsKey(KEY_COUPON_ID)) getSerializable(KEY_COUPON_ID) as String? else null }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_multi_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must be built before showSuccess at the end of this method.
        loadingComponent = createLoadingComponent(view)
        store?.let { store ->
            val imageView = view.findViewById<AsyncImageView>(R.id.retailer_logo)
            imageView.setImageUrl(store.retailer?.logoUrl)

            // A street "Main St 1", zipcode "12345" and city "Town" give two lines: "Main St 1"
            // and "12345 Town".
            view.findViewById<TextView>(R.id.text_address).text = "${store.street}\n${store.zipcode} ${store.city}"
        }

        // Set up view pager
        val pager = view.findViewById<ViewPager>(R.id.list_detail)
        pager.adapter =
            createPagerAdapter(
                view.context,
                parentFragmentManager,
                items!!
            )

        pager.setOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // Only item 0 is type-checked, so the list is expected to hold one type
                // throughout.
                if (items!![0] is Cashback) {
                    val item = items!![position] as Cashback
                    trackDealClick(item.id.toString())
                }

                super.onPageSelected(position)
                updateFooter(position, items!!)
            }
        })
        // The listener is set first, and the footer is filled for the start page explicitly below.
        // With startIndex 0 the page does not change, so no selection callback is guaranteed.
        pager.currentItem = startIndex
        // With 40dp of padding on each side and no clipping, the neighbouring pages show at the
        // edges.
        pager.clipToPadding = false
        pager.setPadding(MetricUtils.dpToPx(40), 0, MetricUtils.dpToPx(40), 0)

        // Setup footer
        updateFooter(startIndex, items!!)

        // All data comes from the arguments, so the view switches straight to success with no load
        // step.
        loadingComponent.showSuccess()
    }

    private fun createLoadingComponent(view: View): StatefulLoadingComponent {
        val component = StatefulLoadingComponent()
        component.setLoadingBehaviour(ViewStateBehaviour(view.findViewById(R.id.loading_frame)))
        component.setSuccessBehaviour(ViewStateBehaviour(view.findViewById(R.id.success_frame)))
        component.setErrorBehaviour(ViewStateBehaviour(view.findViewById(R.id.error_frame)))
        return component
    }

    /**
     * A null result leaves the pager without pages.
     */
    abstract fun createPagerAdapter(
        context: Context,
        parentFragmentManager: FragmentManager,
        items: List<T>
    ): PagerAdapter?

    abstract fun updateFooter(position: Int, items: List<T>)

    /**
     * Fire-and-forget: the result is ignored and only an error message is logged.
     */
    private fun trackDealClick(couponId: String) {
        ApiCalls().trackDealClick(couponId) { _, _, err ->
            err?.let { Log.e("trackDealClick", err.message.toString()) }
        }
    }

}
