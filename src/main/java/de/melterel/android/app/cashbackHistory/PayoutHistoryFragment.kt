/*
 * Shows the user's paid-out cashback total, the list of payouts and the current cashback balance
 * with a button to redeem it. When the view is created, one chain fetches the payouts, adds up the
 * paid-out amounts into sum, shows that total, then fetches the receipt history for the user id
 * before it builds the adapter and wires up swipe-to-refresh and the loading component. A second
 * chain shows the balance cached in preferences at once, then replaces it with the fetched balance
 * and loads the payment information that decides which redemption dialog the button opens. The
 * refresh listener is attached in the same callback that creates loading, and onRefresh depends on
 * loading being set.
 */
package de.melterel.android.app.cashbackHistory

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import de.elvivio.app.ApplicationPreferencesStore
import de.elvivio.uicomponents.loading.LoadingComponent
import de.elvivio.uicomponents.loading.state.StatefulLoadingComponent
import de.elvivio.uicomponents.loading.state.behaviour.RefreshLayoutStateBehaviour
import de.elvivio.uicomponents.loading.state.behaviour.ViewStateBehaviour
import de.elvivio.widget.RecyclerViewEmptySupport
import de.melterel.android.R
import de.melterel.android.api.ApiCalls
import de.melterel.android.app.cashbackRedemption.CashbackRedemptionFormFragment
import de.melterel.android.app.cashbackRedemption.CashbackRedemptionWithPreviousPaymentFragment
import de.melterel.android.app.cashbackRedemption.PaymentInformation
import de.melterel.android.app.components.FullScreenDialogFragment
import de.melterel.android.app.rating.RatingEvent
import de.melterel.android.app.rating.RatingManager
import de.melterel.android.model.UserData
import de.melterel.android.util.centToEuroString

import java.util.ArrayList

class PayoutHistoryFragment :
    FullScreenDialogFragment(), SwipeRefreshLayout.OnRefreshListener {

    val TAG = "PayoutHistoryFragment"

    /**
     * Replaced by a new adapter on the first load and on each refresh.
     */
    var adapter: PayoutHistoryAdapter? = null

     /**
      * Stays null until the first payout list and user id have both arrived in updatePayoutUI.
      */
     var loading: LoadingComponent? = null


    /**
     * Holds the id from the latest getMelterelUserId response, or null if that call returned no
     * history.
     */
    private var userMelterelId: Long? = null

    /**
     * Null until getPaymentInformation answers; CashbackRedeemClick picks the dialog from it.
     */
    private var paymentInfo: PaymentInformation? = null
    private var userData: UserData? = null
    private var history: ArrayList<Transaction>? = null

    /**
     * Running total of PAYED_OUT amounts, formatted with centToEuroString; for example, payouts of
     * 500 and 1250 give 1750.
     */
    var sum: Int = 0

    companion object {
        @JvmStatic
        fun createInstance() = PayoutHistoryFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the dialog attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_payout_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both calls start network requests, and neither waits for the other.
        updatePayoutUI(view)
        initBalance(view)
    }

    /**
     * Fetches the receipt history only to read the user id, which it stores in the field and hands
     * on; the id is null if the call failed.
     */
    private fun getMelterelUserId(callback: (Long?) -> Unit) {
        ApiCalls().getReceiptHistory { code, receiptHistory, throwable ->
            userMelterelId = receiptHistory?.melterelUserId

            callback(userMelterelId)
        }
    }

    private fun getPayoutHistoryList(callback: (Array<Transaction>) -> Unit) {

        ApiCalls().getPayouts { code, transactionArray, throwable ->
            transactionArray?.forEach {
                // Only paid-out transactions count toward the total, but every transaction is
                // still passed on to the list.
                if (it.paymentStatus == PaymentStatus.PAYED_OUT) {
                    sum += it.amount
                }
            }

            // A failed call yields an empty array, so the adapter still gets a list.
            callback(transactionArray ?: emptyArray())
        }
    }

    private fun updatePayoutUI(view: View) {

        // The adapter needs both the transactions and the user id, so the id fetch is nested
        // inside the payout callback.
        getPayoutHistoryList() { transactionArray ->
            val payoutSumTextview =  view.findViewById<TextView>(R.id.payout_sum)
            payoutSumTextview.text = sum.centToEuroString(payoutSumTextview.context)

            getMelterelUserId { userMelterelId ->
                adapter = PayoutHistoryAdapter(context, transactionArray, userMelterelId)

                val recyclerView = view.findViewById<RecyclerViewEmptySupport>(R.id.payout_history_rv)
                recyclerView.layoutManager = LinearLayoutManager(context)
                recyclerView.addItemDecoration(
                    DividerItemDecoration(
                        view.context,
                        DividerItemDecoration.VERTICAL
                    )
                )

                val swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipe)
                // Swipe-to-refresh becomes active only here, after the first list is in place.
                swipeRefreshLayout.setOnRefreshListener(this)
                recyclerView.setAdapter(adapter, false)
                loading = StatefulLoadingComponent()
                // The loading state drives the swipe spinner, and the success state drives the
                // recycler view.
                loading?.setLoadingBehaviour(RefreshLayoutStateBehaviour(swipeRefreshLayout))
                loading?.setSuccessBehaviour(ViewStateBehaviour(recyclerView))
            }
        }
    }

    private fun initBalance(view: View) {

        // Hides views that this screen does not use.
        view.findViewById<TextView>(R.id.text_salutation).visibility = View.GONE
        view.findViewById<View>(R.id.container_login).visibility = View.GONE
        view.findViewById<View>(R.id.progress_bar).visibility = View.GONE

        val cashbackCreditTextView: TextView = view.findViewById(R.id.cashback_credit)
        // Shows the cached balance straight away; with nothing stored it is 0, so the button stays
        // disabled until a positive balance arrives.
        val cashbackAmount: Int = ApplicationPreferencesStore.getInstance()
            .loadValue<Int>(ReceiptsData.CASHBACK_CREDIT_AMOUNT_KEY, 0)!!

        cashbackCreditTextView.text = cashbackAmount.centToEuroString(cashbackCreditTextView.context)

        val redeemCashbackButton = view.findViewById<Button>(R.id.button_cashback_redemption)
        redeemCashbackButton.isEnabled = cashbackAmount > 0

        // Both calls answer asynchronously, so the text and the button may change after this
        // method returns.
        updateReceiptsHistory(cashbackCreditTextView, redeemCashbackButton)
        updatePaymentInfo(redeemCashbackButton)

        redeemCashbackButton.setOnClickListener { CashbackRedeemClick(view) }
    }

    private fun CashbackRedeemClick(view: View) {
        // A null paymentInfo, or one that is not isNotEmpty, opens the blank form with userData;
        // otherwise the dialog that reuses the earlier payment details opens.
        val dialog: FullScreenDialogFragment = if (paymentInfo == null) {
            CashbackRedemptionFormFragment.createInstance(userData)
        } else {
            if (paymentInfo!!.isNotEmpty()) {
                CashbackRedemptionWithPreviousPaymentFragment.createInstance(paymentInfo!!)
            } else {
                CashbackRedemptionFormFragment.createInstance(userData)
            }
        }

        // Runs initBalance again on dismiss, which reloads the balance and payment information and
        // sets a new click listener.
        dialog.setOnDismissListener { initBalance(view) }
        dialog.show(parentFragmentManager, null)
    }

    private fun updatePaymentInfo(redeemCashbackButton: Button) {
        ApiCalls().getPaymentInformation { code, paymentInfo, throwable ->
            this.paymentInfo = paymentInfo ?: PaymentInformation(null,null,null,null)
        }
    }

    private fun updateReceiptsHistory(
        cashbackCreditTextView: TextView?,
        button: Button?
    ) {
        ApiCalls().getReceiptHistory { code, receiptHistory, throwable ->

            if (receiptHistory != null && cashbackCreditTextView != null) {
                val cashbackOld = ApplicationPreferencesStore.getInstance()
                    .loadValue<Int>(ReceiptsData.CASHBACK_CREDIT_AMOUNT_KEY, 0)!!

                // Compares the fetched balance with the cached one before overwriting it; for
                // example, cached 300 and fetched 450 records a rating event, then stores and
                // shows 450, while an equal or lower balance records none.
                if (receiptHistory.balance!! > cashbackOld) {
                    RatingManager.increaseScoreAndRequestRating(
                        RatingEvent.INCREASE_CASHBACK,
                        activity
                    )
                }

                val newAmount = receiptHistory.balance!!.centToEuroString(
                    cashbackCreditTextView.context
                )

                ApplicationPreferencesStore.getInstance().storeValue(
                    ReceiptsData.CASHBACK_CREDIT_AMOUNT_KEY, receiptHistory.balance
                )

                cashbackCreditTextView.text = newAmount
                // The button is enabled only when the new balance is positive.
                button!!.isEnabled = receiptHistory.balance!! > 0
            }
        }
    }


    /**
     * Shows loading, fetches the payouts, marks success as soon as they arrive, then fetches the
     * user id and swaps in a new adapter.
     */
    override fun onRefresh() {
        loading!!.showLoading()

        ApiCalls().getPayouts { code, transactionArray, throwable ->
            loading!!.showSuccess()

            // This local variable shadows the field, so the field keeps its earlier id.
            var userMelterelId: Long? = null

            // If the payouts came back null, the callback returns early and the old list stays on
            // screen.
            ApiCalls().getReceiptHistory { receiptCode, receiptHistory, receiptThrowable ->
                userMelterelId = receiptHistory?.melterelUserId
                // Built once the user id is known, and shown in place of the old list.
                adapter = PayoutHistoryAdapter(context, transactionArray ?: return@getReceiptHistory, userMelterelId)
                // Nothing is set if the fragment no longer has a view.
                view?.findViewById<RecyclerViewEmptySupport>(R.id.payout_history_rv)?.setAdapter(adapter, false)
            }
        }
    }
}
