/*
 * Binds each branch as a checkable card tile showing logo, distance, street, and zip code with
 * city. On every bind the checked state is read from checkedItemList, and a click toggles the card
 * and reports the branch and its new state to the listener. The adapter never changes that list
 * itself. Tiles are disabled once no further favourite fits, but checked tiles stay enabled so
 * they can still be unchecked.
 */
package de.melterel.android.app.selection.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Checkable
import android.widget.TextView

import de.elvivio.adapter.BaseRecyclerAdapter
import de.elvivio.adapter.BaseViewHolder
import de.elvivio.widget.AsyncImageView
import de.elvivio.widget.CheckableCardView
import de.melterel.android.R
import de.melterel.android.model.Branch
import de.melterel.android.util.getFormattedDistance

class BranchOverviewAdapter(
    val inflater: LayoutInflater, data: List<Branch>,
    private val checkedItemList: List<Branch>,
    private val onCheckedListener: OnCheckedChangeListener
) : BaseRecyclerAdapter<Branch>(data) {

    override fun inflateItemView(itemViewType: Int, parent: ViewGroup): View {
        return inflater.inflate(R.layout.item_branch_selection_branch_tile, parent, false)
    }

    override fun fillItemView(holder: BaseViewHolder<Branch>) {
        val item = holder.item
        val itemView = holder.itemView

        itemView.findViewById<AsyncImageView>(R.id.retailer_logo)
            .setImageUrl(item.retailerLogoUrl)

        itemView.findViewById<TextView>(R.id.branch_distance).apply {
            text = item.getFormattedDistance()
            visibility = View.VISIBLE
        }
        itemView.findViewById<TextView>(R.id.branch_street).text = item.street
        itemView.findViewById<TextView>(R.id.branch_zipcode_city).text =
            "${item.zipcode} ${item.city}"

        itemView.findViewById<CheckableCardView>(R.id.checkable_branch_tile).apply {
            isChecked = checkedItemList.contains(item)
            // Example: with n branches checked, canAddFavorite(n + 1) asks whether one more would
            // fit. If not, unchecked tiles are disabled and dimmed to 0.6 alpha.
            isEnabled = Branch.canAddFavorite(checkedItemList.size + 1) || isChecked
            alpha = if (isEnabled) 1f else 0.6f

            // Enabled states are computed only while binding, so other tiles change only after
            // they are bound again.
            setOnClickListener {
                it as Checkable
                it.toggle()
                onCheckedListener.onCheckedChange(item, it.isChecked)
            }
        }
    }

    interface OnCheckedChangeListener {
        fun onCheckedChange(branch: Branch, isChecked: Boolean)
    }
}
