/*
 * Builds the start screen's list of sections, inflating each Section into one of three layouts
 * chosen by its type's ordinal and filling it with a nested RecyclerView. Each nested child
 * adapter is created once per row view and then given a fresh data set on every bind. Top deals
 * open a custom tab, while cashback and coupon items open detail dialogs through the hosting
 * AppCompatActivity's fragment manager, and brochures are grouped by category name. The
 * companion's fillMarket also drives a balance area: it shows the credit stored in
 * ApplicationPreferencesStore and fetches payment information into the shared paymentInfo field.
 * After a redemption dialog closes, it refetches the receipt history to update that stored
 * balance, and setting userData rebinds the first row so its greeting shows the new name.
 */
package de.melterel.android.app.start

import android.content.Context
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import de.elvivio.adapter.BaseRecyclerAdapter
import de.elvivio.adapter.BaseViewHolder
import de.elvivio.app.ApplicationPreferencesStore
import de.elvivio.webkit.CustomTabLauncher
import de.elvivio.widget.AsyncImageView
import de.elvivio.widget.CircleIndicatorDecoration
import de.melterel.android.R
import de.melterel.android.api.ApiCalls
import de.melterel.android.app.cashbackHistory.ReceiptsData
import de.melterel.android.app.cashbackRedemption.CashbackRedemptionFormFragment
import de.melterel.android.app.cashbackRedemption.CashbackRedemptionWithPreviousPaymentFragment
import de.melterel.android.app.cashbackRedemption.PaymentInformation
import de.melterel.android.app.components.FullScreenDialogFragment
import de.melterel.android.app.coupon.CashbackDetailFragment
import de.melterel.android.app.coupon.CouponDetailFragment
import de.melterel.android.app.rating.RatingEvent
import de.melterel.android.app.rating.RatingManager
import de.melterel.android.model.BranchInfo
import de.melterel.android.model.BranchInfo.Coupon
import de.melterel.android.model.UserData
import de.melterel.android.util.centToEuroString

/**
 * Holds the Context used to inflate rows; click handlers cast the item views' context to
 * AppCompatActivity, so rows must be hosted inside one.
 */
class SectionAdapter(val context: Context): BaseRecyclerAdapter<Section>() {
    /**
     * Index, in the filtered data set, of the first favoriteMarket section, or -1 when there is
     * none or before any data set is given.
     */
    private var firstFavoritePosition = -1
    /**
     * Bound to the looper of the thread that constructs the adapter, so the userData setter can
     * defer its refresh to that thread.
     */
    private val handler = Handler()

    var userData: UserData? = null
        set(value) {
            field = value
            // Posting instead of notifying directly lets the setter be called from a network
            // callback or during layout; only position 0 is refreshed because only that row shows
            // the salutation.
            handler.post { notifyItemChanged(0) }
        }

    override fun inflateItemView(itemViewType: Int, parent: ViewGroup) : View {
        // View types are SectionType ordinals (see getItemViewType), so topDeals and
        // favoriteMarket get their own layouts and every other type shares item_start_section.
        return if (itemViewType == SectionType.topDeals.ordinal)
            LayoutInflater.from(context).inflate(R.layout.item_start_section_topdeals, parent, false).apply {
                // The snap helper is attached once at inflation, not on bind, because attaching
                // again to a list that already has a fling listener fails.
                LinearSnapHelper().attachToRecyclerView(findViewById(R.id.list_items))
            }
        else if (itemViewType == SectionType.favoriteMarket.ordinal)
            LayoutInflater.from(context).inflate(R.layout.item_start_section_favorite, parent, false)
        else LayoutInflater.from(context).inflate(R.layout.item_start_section, parent, false)
    }

    override fun fillItemView(holder: BaseViewHolder<Section>) {
        // Looked up as nullable because not every layout contains it; it is shown only on the row
        // at adapter position 0.
        val salutation = holder.itemView.findViewById<TextView?>(R.id.text_salutation)
        salutation?.visibility = if (holder.adapterPosition == 0) View.VISIBLE else View.GONE
        // A null userData or first name leaves the name part empty.
        salutation?.text = "Hallo ${userData?.firstName ?: ""} !"

        val sectionTitle = holder.itemView.findViewById<TextView>(R.id.text_section_header)

        // Any type without a branch below only hides the header and binds no content.
        when (holder.item.type) {
            SectionType.topDeals -> fillTopDealsItem(holder)
            SectionType.moreCashbacks -> {
                sectionTitle.text = context.resources.getString(R.string.cashback_deals_all_text)
                fillCashbacksItem(holder)
            }
            SectionType.partnerOffers -> {
                sectionTitle.text = "Partnerangebote"
                fillCashbacksItem(holder)
            }
            SectionType.favoriteMarket -> {
                sectionTitle?.visibility = View.GONE
                fillMarket(holder.itemView, holder.item, userData)
            }
            SectionType.moreBrochures -> {
                sectionTitle?.visibility = View.GONE
                fillBrochuresItem(holder)
            }
            else -> sectionTitle?.visibility = View.GONE
        }
    }

    private fun fillTopDealsItem(holder: BaseViewHolder<Section>) {
        val listTopDeals = holder.itemView.findViewById<RecyclerView>(R.id.list_items)

        // Read from stored preferences on each bind, so it shows the last balance saved by
        // updateReceiptsHistory.
        displayCashbackCreditAmount(holder.itemView)

        // The layout manager, adapter and indicator decoration are set up only when the recycled
        // row has no TopDealAdapter yet; repeating this on every bind would stack
        // CircleIndicatorDecoration instances on the same list.
        var adapter = listTopDeals.adapter as? TopDealAdapter

        if (adapter == null) {
            adapter = TopDealAdapter(holder.itemView.context, listTopDeals)

            listTopDeals.layoutManager = LinearLayoutManager(adapter.context, LinearLayout.HORIZONTAL, false)
            listTopDeals.addItemDecoration(CircleIndicatorDecoration())

            listTopDeals.adapter = adapter
        }

        // A null topdealItems array is passed on as a null data set.
        adapter.setDataSet(holder.item.topdealItems?.asList())
        // The listener is replaced on every bind so it uses the current holder's context; deals
        // without a link ignore the click.
        adapter.setOnItemClickListener { dealHolder ->
            val link = dealHolder.item.link
            if (link != null) {
                CustomTabLauncher.startCustomTab(holder.itemView.context, link)
            }
        }
    }

    private fun fillCashbacksItem(holder: BaseViewHolder<Section>) {
        val listCashbacks = holder.itemView.findViewById<RecyclerView>(R.id.list_items)
        // Same reuse pattern as the top deals: the two-column vertical grid and its adapter are
        // built once per row view.
        var adapter = listCashbacks.adapter as? CashbackAdapter

        if (adapter == null) {
            adapter = CashbackAdapter(holder.itemView.context)

            listCashbacks.layoutManager = GridLayoutManager(adapter.context, 2, LinearLayout.VERTICAL, false)
            listCashbacks.adapter = adapter
        }

        adapter.setDataSet(holder.item.cashbackItems?.asList())
        // Each click first reports the item's id, then opens the detail dialog with the adapter's
        // whole current data set, the clicked position and the id.
        adapter.setOnItemClickListener { cashbackHolder ->
            trackDealClick(cashbackHolder.item.id.toString())

            val cashback = cashbackHolder.item
            val cashbackDetail = CashbackDetailFragment.createInstance(null, adapter.dataSet!!, cashbackHolder.adapterPosition, cashback.id.toString())
            cashbackDetail.show((holder.itemView.context as AppCompatActivity).supportFragmentManager, null)
        }
    }

    private fun fillBrochuresItem(holder: BaseViewHolder<Section>) {
        val listCategories = holder.itemView.findViewById<RecyclerView>(R.id.list_categories)
        var categoryAdapter = listCategories.adapter as? BrochureCategoryAdapter

        if (categoryAdapter == null) {
            categoryAdapter = BrochureCategoryAdapter(holder.itemView.context)

            listCategories.layoutManager = LinearLayoutManager(categoryAdapter.context)
            listCategories.adapter = categoryAdapter
        }

        // A LinkedHashMap keeps categories in the order their first brochure appears; for example,
        // brochures in categories A, B, A give the groups [A1, A2] then [B1].
        val categories = linkedMapOf<String, ArrayList<StartBrochure>>()

        // A moreBrochures section must carry brochureItems; a null list throws here.
        holder.item.brochureItems!!.forEach { brochure ->
            if (categories[brochure.category.name] == null)
                categories[brochure.category.name] = arrayListOf()
            categories[brochure.category.name]!!.add(brochure)
        }

        val categoryList = arrayListOf<List<StartBrochure>>()

        categories.values.forEach { categoryList.add(it) }

        categoryAdapter.setDataSet(categoryList)
    }

    override fun getItemViewType(position: Int): Int {
        // Sections without a type would map to -1, though setDataSet already drops them.
        return getItem(position).type?.ordinal ?: -1
    }

    /**
     * Drops sections without a type and remembers the position of the first favorite market section
     *
     * @param dataSet The dataset
     * @param createNew Passed on to the base adapter
     */
    override fun setDataSet(dataSet: List<Section>?, createNew: Boolean) {
        // Reset first so that a data set without favorite sections leaves -1 instead of a stale
        // index.
        firstFavoritePosition = -1

        // Positions refer to this filtered list: for [untyped, topDeals, favoriteMarket] the list
        // becomes [topDeals, favoriteMarket] and firstFavoritePosition becomes 1.
        val filteredDataSet = dataSet?.filter { it.type != null}

        filteredDataSet?.run loop@{
            forEachIndexed { index, section ->
                if (section.type == SectionType.favoriteMarket) {
                    firstFavoritePosition = index
                    // The labelled return leaves only the run block, stopping the scan at the
                    // first match; a plain return would exit setDataSet and skip the super call.
                    return@loop
                }
            }
        }

        super.setDataSet(filteredDataSet, createNew)
    }

    companion object {
        /**
         * Toggles loading of the retailer logo in market items.
         */
        private const val ENABLE_CASHBACKS = true

        /**
         * Shared by every market row. Each payment-information response writes it, and the
         * redemption button reads it on click. It stays null until the first response arrives.
         */
        private var paymentInfo: PaymentInformation? = null

        /**
         * Fills a UI item with store data
         *
         * @param view The UI item view
         * @param section The section to use the data from
         */
        @JvmStatic
        fun fillMarket(view: View, section: Section, userData: UserData?) {
            // Only the first store is shown; storeItems must be non-null and non-empty or this
            // throws.
            val store = section.storeItems!![0]

            view.findViewById<TextView>(R.id.text_address).text = "${store.street}\n${store.zipcode} ${store.city}"

            val imageView = view.findViewById<AsyncImageView>(R.id.image_logo)

            if (ENABLE_CASHBACKS) {
                ImageLoadingAnimationHelper.setImageUrlWithAnimation(imageView, store.retailerLogoUrl)
            }

            val listCoupons = view.findViewById<RecyclerView>(R.id.list_coupons)
            val listBrochures = view.findViewById<RecyclerView>(R.id.list_brochures)

            val couponsContainer = view.findViewById<View>(R.id.container_coupons)
            val brochuresContainer = view.findViewById<View>(R.id.container_brochures)
            val cashbacksContainer = view.findViewById<View>(R.id.container_cashbacks)

            val emptyCoupons = view.findViewById<View>(R.id.empty_coupons)
            val emptyBrochures = view.findViewById<View>(R.id.empty_brochures)

            // Starts a payment-information request on every bind of a market row.
            initBalanceContainer(view,userData, view.context)

            var adapter = listCoupons.adapter as? CouponAdapter

            // Coupons list
            if (adapter == null) {
                adapter = CouponAdapter(view.context)

                listCoupons.layoutManager = LinearLayoutManager(adapter.context, LinearLayout.HORIZONTAL, false)
                listCoupons.adapter = adapter
            }

            adapter.setDataSet(section.couponItems?.asList())
            // Exactly one of the coupon list container and its empty placeholder is visible.
            if (adapter.itemCount != 0) {
                couponsContainer.visibility = View.VISIBLE
                emptyCoupons.visibility = View.GONE
            } else {
                couponsContainer.visibility = View.GONE
                emptyCoupons.visibility = View.VISIBLE
            }

            view.findViewById<View>(R.id.section_coupons)?.visibility = View.GONE

            // The redeem button and a click on the row open the same coupon detail dialog, built
            // from the store and a BranchInfo holding only the clicked coupon, plus the whole
            // coupon list and the clicked position.
            adapter.setOnItemViewClickListener(R.id.button_redeem, { holder: BaseViewHolder<Coupon>, _: View ->
                val couponList = arrayListOf<Coupon>()
                couponList += holder.item

                val branchInfo = BranchInfo.from(store, couponList)
                val dialog = CouponDetailFragment.createInstance(store, branchInfo, adapter.dataSet!!, holder.adapterPosition)

                dialog.show((view.context as AppCompatActivity).supportFragmentManager, null)
            })

            adapter.setOnItemClickListener { holder ->
                val couponList = arrayListOf<Coupon>()
                couponList += holder.item

                val branchInfo = BranchInfo.from(store, couponList)
                val dialog = CouponDetailFragment.createInstance(store, branchInfo, adapter.dataSet!!, holder.adapterPosition)

                dialog.show((view.context as AppCompatActivity).supportFragmentManager, null)
            }

            // Brochures list
            var brochureAdapter = listBrochures.adapter as? FavoriteBrochureAdapter

            if (brochureAdapter == null) {
                brochureAdapter = FavoriteBrochureAdapter(view.context)

                listBrochures.layoutManager = LinearLayoutManager(brochureAdapter.context, LinearLayout.HORIZONTAL, false)
                listBrochures.adapter = brochureAdapter
            }

            brochureAdapter.setDataSet(section.brochureItems?.asList())

            if (brochureAdapter.itemCount == 0) {
                brochuresContainer.visibility = View.GONE
                emptyBrochures.visibility = View.VISIBLE
            } else {
                brochuresContainer.visibility = View.VISIBLE
                emptyBrochures.visibility = View.GONE
            }

            brochuresContainer.visibility = View.GONE

            // This wrapper is optional in the layout; when present, its visibility follows the
            // brochure count alone.
            view.findViewById<View>(R.id.section_brochures)?.let {
                it.visibility = if (brochureAdapter.itemCount == 0) View.GONE else View.VISIBLE
            }
        }

        /**
         * Reads the stored credit, defaulting to 0 when nothing was saved under the key, and
         * formats it with centToEuroString.
         */
        fun displayCashbackCreditAmount(view: View) {
            val cashbackCredit = view.findViewById<TextView>(R.id.cashback_credit)
            val value: Int = ApplicationPreferencesStore.getInstance().loadValue(ReceiptsData.CASHBACK_CREDIT_AMOUNT_KEY, 0)!!
            cashbackCredit.text = centToEuroString(value, cashbackCredit.context)
        }

        /**
         * Every call sends a fresh request. The callback hides the progress bar and replaces
         * paymentInfo, using an all-null PaymentInformation when none came back, so paymentInfo is
         * non-null after any response.
         */
        private fun updatePaymentInfo(redeemCashbackButton: Button?, progressBar: ProgressBar?) {
            val apiCalls = ApiCalls()
            apiCalls.getPaymentInformation { _, paymentInformation, _ ->
                progressBar?.visibility = View.GONE

                if (paymentInformation != null)
                    paymentInfo = paymentInformation
                else
                    paymentInfo = PaymentInformation(null, null, null, null)
                enableCashbackButtonIfAppropriate(redeemCashbackButton)
            }
        }

        private fun enableCashbackButtonIfAppropriate(cashbackButton: Button?) {
            paymentInfo?.let { }
        }

        /**
         * The progress bar stays visible until the payment request answers; the redemption button
         * is enabled only for a stored credit above zero, e.g. 0 disables it and 150 enables it.
         */
        private fun initBalanceContainer(view: View, userData: UserData?, context: Context) {
            val isUserLoggedIn = ApiCalls.isLoggedIn()
            val containerLogin = view.findViewById<View>(R.id.container_login)
            val cashbackCredit = view.findViewById<TextView>(R.id.cashback_credit)
            val progressBar = view.findViewById<ProgressBar>(R.id.progress_bar)
            val cashbackButton = view.findViewById<Button>(R.id.button_cashback_redemption)

            progressBar?.visibility = View.VISIBLE
            updatePaymentInfo(cashbackButton, progressBar)

            containerLogin.visibility = if (isUserLoggedIn) View.GONE else View.VISIBLE
            val value: Int = ApplicationPreferencesStore.getInstance().loadValue(ReceiptsData.CASHBACK_CREDIT_AMOUNT_KEY, 0)!!
            cashbackCredit.text = centToEuroString(value, cashbackCredit.context)
            cashbackButton?.isEnabled = value > 0
            cashbackButton.setOnClickListener {
                val fragment: FullScreenDialogFragment
                // A non-empty earlier payment opens the redemption screen built from it; null or
                // empty payment info, including before the first response, falls back to the form
                // built from userData.
                if (paymentInfo != null && paymentInfo!!.isNotEmpty()) {
                    fragment = CashbackRedemptionWithPreviousPaymentFragment.createInstance(paymentInfo!!)
                } else {
                    fragment = CashbackRedemptionFormFragment.createInstance(userData)
                }
                // Closing either dialog refreshes this row's balance area through reload.
                fragment.setOnDismissListener { reload(view, context) }
                val fragmentManager = (context as AppCompatActivity).supportFragmentManager
                fragment.show(fragmentManager, null)
            }
        }

        /**
         * Disables the button until the receipt history answers and refetches payment info. It
         * shows the last stored credit at once, then asks the server for the current balance.
         */
        private fun reload(view: View, context: Context) {
            val cashbackButton = view.findViewById<Button>(R.id.button_cashback_redemption)
            cashbackButton.isEnabled = false

            val progressBar = view.findViewById<ProgressBar>(R.id.progress_bar)
            progressBar.visibility = View.VISIBLE
            updatePaymentInfo(cashbackButton, progressBar)

            val cashbackCredit = view.findViewById<TextView>(R.id.cashback_credit)
            val value: Int = ApplicationPreferencesStore.getInstance().loadValue(ReceiptsData.CASHBACK_CREDIT_AMOUNT_KEY, 0)!!
            cashbackCredit.text = centToEuroString(value, cashbackCredit.context)
            updateReceiptsHistory(cashbackCredit, cashbackButton, context)
        }

        /**
         * Acts only when a receipt history arrives and the text view exists, and balance must then
         * be non-null. The new balance is compared with the stored one before it is overwritten,
         * so a rise (stored 500, new 750) adds a rating score and may ask for a rating. The new
         * balance is then stored, shown and used to enable the button.
         */
        private fun updateReceiptsHistory(cashbackCreditTextView: TextView?, cashbackButton: Button?, context: Context) {
            val apiCalls = ApiCalls()
            apiCalls.getReceiptHistory { _, receiptsData: ReceiptsData?, _ ->
                if (receiptsData != null && cashbackCreditTextView != null) {
                    val previousValue: Int = ApplicationPreferencesStore.getInstance().loadValue(ReceiptsData.CASHBACK_CREDIT_AMOUNT_KEY, 0)!!
                    if (receiptsData.balance!! > previousValue) {
                        RatingManager.increaseScoreAndRequestRating(RatingEvent.INCREASE_CASHBACK, context as AppCompatActivity)
                    }
                    val result = centToEuroString(receiptsData.balance, cashbackCreditTextView.context)
                    ApplicationPreferencesStore.getInstance().storeValue(ReceiptsData.CASHBACK_CREDIT_AMOUNT_KEY, receiptsData.balance)
                    cashbackCreditTextView.text = result
                    cashbackButton!!.isEnabled = receiptsData.balance > 0
                }
            }
        }
    }

    /**
     * Failures are only logged under the tag trackDealClick and never reach the UI; the click
     * handling does not wait for this request.
     */
    private fun trackDealClick(couponId: String) {
        ApiCalls().trackDealClick(couponId) { _, _, exception -> if (exception != null) Log.e("trackDealClick", exception.message.toString())}
    }
}
