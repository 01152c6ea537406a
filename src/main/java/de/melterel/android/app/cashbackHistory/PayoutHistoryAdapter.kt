/*
 * Turns payouts into rows of date, status and amount, sorted before the base adapter sees them.
 * sortedByDescending treats a missing date as the lowest value, so undated payouts go last. The
 * contact button on each row builds a payment contact model from the payout id, the user id and
 * the device id, and hands it to the support dialog.
 */
package de.melterel.android.app.cashbackHistory

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import de.elvivio.adapter.BaseRecyclerAdapter
import de.elvivio.adapter.BaseViewHolder
import de.melterel.android.R
import de.melterel.android.app.components.DialogImplementation
import de.melterel.android.model.CashbackContactModel
import de.melterel.android.model.CashbackContactTypeModel
import de.melterel.android.util.DeviceUtils
import de.melterel.android.util.centToEuroString

/**
 * Payouts, newest first. Each row opens the support form about that payout.
 */
class PayoutHistoryAdapter(context: Context?, transactions: Array<Transaction>, private val userMelterelId: Long?) :
    BaseRecyclerAdapter<Transaction>(transactions.sortedByDescending { it.date }) {

    override fun inflateItemView(itemViewType: Int, parent: ViewGroup): View {
        return LayoutInflater.from(parent.context).inflate(R.layout.item_payout_history, parent, false)
    }

    override fun fillItemView(holder: BaseViewHolder<Transaction>) {
        val itemView = holder.itemView
        val item = holder.item
        // A missing date or status sets null text, which leaves that field empty.
        itemView.findViewById<TextView>(R.id.text_date).text = item.date?.let { CashbackHistoryFragment.dateFormat.format(it) }
        itemView.findViewById<TextView>(R.id.text_status).text = item.paymentStatus?.toString()
        // Cents are shown as euros, e.g. 999 becomes 9,99 €.
        itemView.findViewById<TextView>(R.id.text_amount).text = item.amount.centToEuroString(itemView.context)
        itemView.findViewById<View>(R.id.button_contact_form).setOnClickListener {
            // The model uses the item bound at fill time; the listener is set anew whenever the
            // row is refilled with another payout.
            val contactFormModel = CashbackContactModel(CashbackContactTypeModel.PAYMENT, null, userMelterelId,
                    null, null, item.id, DeviceUtils().getDeviceId(itemView.context))
            DialogImplementation().showHistoryServiceDialog(itemView.context, contactFormModel)
        }
    }
}
