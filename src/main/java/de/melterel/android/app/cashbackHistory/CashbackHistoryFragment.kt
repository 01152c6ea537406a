/*
 * Shows a full-screen history of the user's uploaded receipts with their review status, the
 * cashback balance and the total already paid out. When the view is created it shows the balance
 * saved by an earlier refresh, asks for the payouts to sum the paid-out total, then refreshes the
 * receipt history; a swipe repeats only that refresh. A refresh loads the history, then the
 * payouts, saves the new balance and hands the receipts to the private adapter, which binds one
 * row per receipt with the newest first. A row can reopen a gallery pick, and that pick returns
 * through the launcher registered in the init block, with the promotion id carried in the shared
 * companion field.
 */
package de.melterel.android.app.cashbackHistory

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import de.elvivio.adapter.BaseRecyclerAdapter
import de.elvivio.adapter.BaseViewHolder
import de.elvivio.app.ApplicationPreferencesStore
import de.elvivio.http.HttpResult
import de.elvivio.uicomponents.loading.LoadingComponent
import de.elvivio.uicomponents.loading.state.StatefulLoadingComponent
import de.elvivio.uicomponents.loading.state.behaviour.RefreshLayoutStateBehaviour
import de.elvivio.uicomponents.loading.state.behaviour.ViewStateBehaviour
import de.elvivio.widget.AsyncImageView
import de.elvivio.widget.RecyclerViewEmptySupport
import de.melterel.android.R
import de.melterel.android.api.ApiCalls
import de.melterel.android.api.ErrorResponse
import de.melterel.android.app.components.DialogImplementation
import de.melterel.android.app.components.FullScreenDialogFragment
import de.melterel.android.app.components.ProcessImageImpl
import de.melterel.android.app.rating.RatingEvent
import de.melterel.android.app.rating.RatingManager
import de.melterel.android.app.receiptUpload.ReceiptUploadFromGallery
import de.melterel.android.app.start.ImageLoadingAnimationHelper
import de.melterel.android.model.CashbackContactModel
import de.melterel.android.model.CashbackContactTypeModel
import de.melterel.android.tracking.FirebaseTracking
import de.melterel.android.util.DeviceUtils
import de.melterel.android.util.centToEuroString
import java.text.SimpleDateFormat

class CashbackHistoryFragment : FullScreenDialogFragment(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Set in onViewCreated. onRefresh dereferences it with !!, so a refresh must not run before
     * the view exists.
     */
    private var loading: LoadingComponent? = null
    private var adapter: HistoryAdapter? = null
    /**
     * Sum in cents of payouts with status PAYED_OUT. Each getPayouts answer resets it to 0 and
     * rebuilds it.
     */
    private var totalPayoutSum = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_cashback_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        FirebaseTracking.getInstance().trackScreen(requireActivity(), R.string.tracking_screen_history)

        // The adapter keeps this fragment so rows can reach its context for their dialogs.
        adapter = HistoryAdapter(view.context, this)

        val listView = view.findViewById<RecyclerViewEmptySupport>(R.id.list_savings)
        // The list shows the no-savings text whenever the adapter holds no receipts, such as
        // before the first answer or when the history has none.
        listView.setEmptyView(view.findViewById(R.id.text_no_savings))
        listView.setLayoutManager(LinearLayoutManager(context))
        listView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        listView.setAdapter(adapter, false)

        val swipe = view.findViewById<SwipeRefreshLayout>(R.id.swipe)
        swipe.setOnRefreshListener(this)

        loading = StatefulLoadingComponent()
        // While loading, the swipe layout shows its spinner. On success the list view is shown.
        loading?.setLoadingBehaviour(RefreshLayoutStateBehaviour(swipe))
        loading?.setSuccessBehaviour(ViewStateBehaviour(listView))

        val textCashbackCredit = view.findViewById<TextView>(R.id.cashback_credit)
        // The value read here is the one onRefresh stored on a past run, or 0 the first time. A
        // later refresh stores a new value but does not rewrite this text.
        val lastCashbackCredit = ApplicationPreferencesStore.getInstance().loadValue(ReceiptsData.CASHBACK_CREDIT_AMOUNT_KEY, 0)
        textCashbackCredit.text = centToEuroString(lastCashbackCredit!!, textCashbackCredit.context)

        // The payout total comes from its own request, separate from the one onRefresh makes.
        getPayoutSum(view)
        onRefresh()
    }

    //get total payout sum and display it -> only payouts with payout status PAYED_OUT
    fun getPayoutSum(view: View) {
        val textPayoutSum = view.findViewById<TextView>(R.id.cashback_history_total_payout_text)
        ApiCalls().getPayouts { responseCode: Int, transactions: Array<Transaction>?, errorResponse: Throwable? ->
            totalPayoutSum = 0
            // A null list leaves the callback early. The total has already been reset to 0, but
            // the text keeps its old value.
            for (transaction in transactions ?: return@getPayouts) {
                // Example: paid-out payouts of 500 and 200 and another payout of 300 give a total
                // of 700 cents.
                if (transaction.paymentStatus === PaymentStatus.PAYED_OUT) {
                    totalPayoutSum = totalPayoutSum + transaction.amount
                }
            }
            textPayoutSum.text = centToEuroString(totalPayoutSum, textPayoutSum.context)
        }
    }

    override fun onRefresh() {
        // Shows the swipe spinner until the history answer comes back.
        loading!!.showLoading()

        ApiCalls().getReceiptHistory { code: Int, data: ReceiptsData?, errorResponse: Throwable? ->
            loading!!.showSuccess()
            if (HttpResult.isStatusOK(code)) {
                // Payouts are requested only after the history succeeds. The list is updated
                // inside this callback even when the payouts fail, because transactions may be
                // null.
                ApiCalls().getPayouts { responseCode: Int, transactions: Array<Transaction>?, payoutsError: Throwable? ->
                    if (data != null && data.balance != null) {
                        val balance = data.balance
                        // A rise in balance over the stored value counts as a rating event. For
                        // example, stored 1200 and new 1500 triggers it, while an equal or lower
                        // balance does not. A missing stored value counts as 0.
                        if (balance!! > (ApplicationPreferencesStore.getInstance().loadValue(ReceiptsData.CASHBACK_CREDIT_AMOUNT_KEY, 0) ?: 0)
                        ) {
                            RatingManager.increaseScoreAndRequestRating(RatingEvent.INCREASE_CASHBACK, activity)
                        }
                        // The balance is stored only while the fragment is still attached to a
                        // context.
                        if (context != null) {
                            ApplicationPreferencesStore.getInstance()
                                .storeValue(ReceiptsData.CASHBACK_CREDIT_AMOUNT_KEY, balance)
                        }
                    }
                    // A null data leaves the adapter's current rows as they are, because
                    // setDataSet ignores null history.
                    if (adapter != null) {
                        adapter!!.setDataSet(data, transactions)
                    }
                }
            } else {
                // A screen closed before the answer shows no error.
                context?.let { ErrorResponse.showErrorDialog(it, errorResponse) }
            }
        }
    }

    /**
     * Binds one Receipt per row. Every row also shows the overall balance and saved total from the
     * last ReceiptsData it was given.
     */
    private class HistoryAdapter(var context: Context, val fragment: CashbackHistoryFragment) : BaseRecyclerAdapter<Receipt>() {
        /**
         * Assigned in setDataSet before the rows reach the base class, so rows built from that
         * list can read it.
         */
        private lateinit var history: ReceiptsData
        private val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun inflateItemView(itemViewType: Int, parent: ViewGroup): View {
            return inflater.inflate(R.layout.item_cashback_history, parent, false)
        }

        override fun fillItemView(holder: BaseViewHolder<Receipt>) {
            val itemView = holder.itemView
            val item = holder.item

            // The header part of the row layout is always hidden in this list.
            itemView.findViewById<View>(R.id.header).visibility = View.GONE

            val cashbackCredit = itemView.findViewById<TextView>(R.id.cashback_credit)
            // A null balance leaves the credit text empty.
            cashbackCredit.text = history.balance?.let { centToEuroString(it, itemView.context) }

            val cashbackPayoutValue = itemView.findViewById<TextView>(R.id.cashback_payout)
            // The label reads "already paid out" followed by the saved total. A null total shows
            // as 0.
            cashbackPayoutValue.text = "Bereits ausgezahlt: " + centToEuroString(history.savedTotal ?: 0, itemView.context)

            val image = itemView.findViewById<AsyncImageView>(R.id.image_product)
            // The transparent drawable is the placeholder until the image URL has loaded.
            ImageLoadingAnimationHelper.setImageUrlWithAnimation(image, item.imageUrl, R.drawable.transparent_16_9)

            val itemStatus = itemView.findViewById<TextView>(R.id.text_status)

            val reuploadImage = itemView.findViewById<TextView>(R.id.reupload)
            val reuploadContainer = itemView.findViewById<LinearLayout>(R.id.container_reupload)
            val payoutContainer = itemView.findViewById<View>(R.id.container_payout)

            val date = itemView.findViewById<TextView>(R.id.text_date)
            val reason = itemView.findViewById<TextView>(R.id.item_cashback_history_reason)
            val contactForm = itemView.findViewById<ImageView>(R.id.button_contact_form)
            val why = itemView.findViewById<TextView>(R.id.text_why)

            // Shared pattern gives two-digit day, month and year separated by dots.
            date.text = dateFormat.format(item.uploaded)

            // Listeners are set again on each bind. Each one captures this bind's item, so a
            // reused row acts on its current receipt.
            why.setOnClickListener {
                AlertDialog.Builder(fragment.context)
                        .setTitle("Dein Kassenbon wurde abgelehnt")
                        .setMessage(item.rejectionReason)
                        .setPositiveButton("OK") { dialog, _ -> dialog.cancel() }
                        .create()
                        .show()
            }

            contactForm.setOnClickListener{
                // The form is tied to the receipt type and to this receipt. The two null arguments
                // stay unset for this form.
                val contactFormType = CashbackContactTypeModel.RECEIPT
                val melterelUserId = history.melterelUserId
                val promotionName = holder.item.promotionName
                val receiptId = holder.item.receiptId
                val deviceId = DeviceUtils().getDeviceId(itemView.context)
                val contactFormModel = CashbackContactModel(contactFormType, null,
                        melterelUserId, promotionName, receiptId, null, deviceId)
                showContactFormDialog(itemView.context, contactFormModel)
            }

            reuploadImage.setOnClickListener {
                val promotionId = item.promotionId
                // A receipt without a promotion id offers no re-upload, and a tap on it does
                // nothing.
                if (promotionId != null) {
                    showBottomSheet(promotionId.toString(), itemView.context)
                }
            }

            // Rows are reused, so every control starts from the layout's default before its status
            // applies.
            reason.visibility = View.GONE
            why.visibility = View.GONE
            contactForm.visibility = View.VISIBLE
            reuploadImage.visibility = View.VISIBLE
            reuploadContainer.visibility = View.GONE
            payoutContainer.visibility = View.VISIBLE
            itemStatus.backgroundTintList = ColorStateList.valueOf(itemView.resources.getColor(R.color.primary_accent_color))
            // The statuses differ in the enabled and activated pair. SUBMITTED is true and false,
            // ACCEPTED is true and true, REJECTED is false and false. Any other status keeps the
            // defaults set above.
            when (item.status) {
                ReceiptStatus.SUBMITTED -> {
                    itemStatus.setEnabled(true)
                    itemStatus.setActivated(false)
                    itemStatus.text = item.status.toString()
                    reason.visibility = View.GONE
                    why.visibility = View.GONE
                    // A submitted receipt has no payout yet, so the payout part is hidden.
                    payoutContainer.visibility = View.GONE
                }
                ReceiptStatus.ACCEPTED -> {
                    itemStatus.setEnabled(true)
                    itemStatus.setActivated(true)
                    // The text shows the value as euros, then the status. For example, value 250
                    // becomes the euro text for 250 cents followed by ACCEPTED.
                    itemStatus.text = "${item.value?.let { centToEuroString(it, itemView.context) }} ${item.status}"
                    reason.visibility = View.GONE
                    why.visibility = View.GONE
                    // Accepted receipts offer neither contact nor re-upload.
                    contactForm.visibility = View.GONE
                    reuploadImage.visibility = View.GONE
                }
                ReceiptStatus.REJECTED -> {
                    itemStatus.backgroundTintList = ColorStateList.valueOf(itemView.resources.getColor(R.color.primary_accent_color))
                    itemStatus.setEnabled(false)
                    itemStatus.setActivated(false)
                    itemStatus.text = item.status.toString()
                    reason.text = item.rejectionReason
                    reason.visibility = View.VISIBLE
                    // Only rejected receipts show the reason, the re-upload part and the "why"
                    // link that opens the reason dialog.
                    reuploadContainer.visibility = View.VISIBLE
                    why.visibility = View.VISIBLE
                    payoutContainer.visibility = View.GONE
                }
                else -> {}
            }
            val title = itemView.findViewById<TextView>(R.id.text_title)
            title.text = item.promotionName
        }

        /**
         * The second argument is not used when the list is built.
         */
        fun setDataSet(history: ReceiptsData?, transactions: Array<Transaction>?) {
            if (history != null) {
                this.history = history
                val productList = ArrayList<Receipt>()
                // A null receipt list gives an empty list, so the empty view shows.
                history.receipts?.let { productList.addAll(it) }
                // Newest upload first. The list is a copy, so the server's order is left
                // unchanged.
                super.setDataSet(productList.sortedByDescending { it.uploaded })
            }
        }

        /**
         * Tapping a row does nothing. The row's own buttons carry the actions.
         */
        override fun selectItem(position: Int) {}

        private fun showBottomSheet(promotionId: String, context: Context) {
            // The picker result callback reads this shared field with !!, so it has to be set here
            // before the picker opens.
            CashbackHistoryFragment.promotionId = promotionId
            val dialog = DialogImplementation()
            // The picker passed in is this adapter's importImageWithDetect.
            dialog.showBottomDialog(inflater, context, this::importImageWithDetect, CashbackHistoryFragment.promotionId!!, false)
        }

        /**
         * Opens a chooser for any image type that allows several files and files that are not
         * local. The result comes back in the launcher callback in the init block.
         */
        private fun importImageWithDetect() {
            val intent = Intent()
            intent.type = "image/*"
            intent.action = Intent.ACTION_GET_CONTENT
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, false)
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            // Uses the launcher from the companion, which the most recently built fragment
            // instance registered.
            selectPictureFromGalleryResultLauncher.launch(Intent.createChooser(intent, "Select Image"))
        }

        private fun showContactFormDialog(context: Context, contactFormModel: CashbackContactModel) {
            val dialog = ContactFormDialog(context, contactFormModel)
            // Layout params are copied from the dialog's own window so the other attributes are
            // kept.
            val layoutParams = buildDialog(dialog)
            dialog.show()
            // The full-width params are applied after show(), replacing the window's attributes
            // with the copy.
            dialog.window!!.attributes = layoutParams
        }

        private fun buildDialog(dialog: Dialog): WindowManager.LayoutParams {
            val layoutParams = WindowManager.LayoutParams()
            layoutParams.copyFrom(dialog.window!!.attributes)
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
            return layoutParams
        }
    }

    companion object {
        /**
         * Holds the promotion whose receipt is being re-uploaded, shared across instances. Set
         * before the picker opens and read when its result comes back.
         */
        var promotionId: String? = null
        /**
         * Assigned in each instance's init block, so it always points at the launcher of the
         * latest fragment built.
         */
        lateinit var selectPictureFromGalleryResultLauncher: ActivityResultLauncher<Intent>;
        /**
         * A single formatter shared by all rows.
         */
        val dateFormat = SimpleDateFormat("dd.MM.yy")

        @JvmStatic
        fun createInstance(): CashbackHistoryFragment {
            return CashbackHistoryFragment()
        }
    }

    init {
        // Registration happens while the fragment is being built, which the Activity Result API
        // requires before the fragment starts.
        selectPictureFromGalleryResultLauncher = registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()) {
            // A cancelled pick or a result without data does nothing.
            if (it.resultCode == Activity.RESULT_OK) {
                if (it.data != null) {
                    //helper method to process image
                    setFragmentResult("ServiceFormFragment", bundleOf("imagePreviewPathKey" to
                            ProcessImageImpl(requireContext()).processImage(it.data!!)))
                    // The upload dialog opens on the parent's fragment manager with the promotion
                    // id stored by showBottomSheet.
                    val dialog = ReceiptUploadFromGallery.createInstance(promotionId!!, false)
                    dialog.show(parentFragmentManager, null)
                }
            }
        }

    }
}
