/*
 * Shows one row per retailer, with a header of its name and branch count and a nested horizontal
 * list of its branches. Every nested BranchOverviewAdapter receives the same checkedItemList and
 * listener, so checks made in any row go to one shared list.
 */
package de.melterel.android.app.selection.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import de.elvivio.adapter.BaseRecyclerAdapter
import de.elvivio.adapter.BaseViewHolder
import de.melterel.android.R
import de.melterel.android.model.Branch
import de.melterel.android.model.Retailer

class RetailerBranchOverviewAdapter(
    val context: Context, val inflater: LayoutInflater, data: List<Pair<Retailer, List<Branch>>>,
    private val checkedItemList: List<Branch>,
    private val listener: BranchOverviewAdapter.OnCheckedChangeListener
) : BaseRecyclerAdapter<Pair<Retailer, List<Branch>>>(data) {

    override fun inflateItemView(itemViewType: Int, parent: ViewGroup): View {
        return inflater.inflate(R.layout.item_retailer_branch_overview, parent, false)
    }

    override fun fillItemView(holder: BaseViewHolder<Pair<Retailer, List<Branch>>>) {
        val branchList = holder.item.second

        holder.itemView.findViewById<TextView>(R.id.retailer_name).text =
            "${holder.item.first.name} (${branchList.size})"

        holder.itemView.findViewById<RecyclerView>(R.id.branch_recycler).apply {
            // A recycled row keeps its nested RecyclerView. If that view is already set up, only
            // its data set is swapped. Otherwise a horizontal layout manager and a new
            // BranchOverviewAdapter are created once.
            if (layoutManager != null && adapter != null) {
                (adapter as? BaseRecyclerAdapter<Branch>)?.setDataSet(branchList)
            } else {
                layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
                adapter = BranchOverviewAdapter(inflater, branchList, checkedItemList, listener)
            }
        }
    }
}
