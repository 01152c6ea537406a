/*
 * Shows one row per category list of brochures. Each row holds a horizontal RecyclerView that is
 * driven by a BrochureAdapter. When a row is bound, that inner adapter is reused or created, and
 * then given the row's brochure list.
 */
package de.melterel.android.app.start

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import de.elvivio.adapter.BaseRecyclerAdapter
import de.elvivio.adapter.BaseViewHolder
import de.melterel.android.R

class BrochureCategoryAdapter(val context: Context) : BaseRecyclerAdapter<List<StartBrochure>>() {

    override fun inflateItemView(itemViewType: Int, parent: ViewGroup): View {
        return LayoutInflater.from(context).inflate(R.layout.item_start_brochure_category, parent, false)
    }

    override fun fillItemView(holder: BaseViewHolder<List<StartBrochure>>) {
        // A recycled row keeps its BrochureAdapter and layout manager. Both are created only on a
        // row's first bind, and only the data is swapped after that.
        var itemAdapter = with(holder.itemView.findViewById<RecyclerView>(R.id.list_items)) {
            (this.adapter as? BrochureAdapter) ?: BrochureAdapter(holder.itemView.context).also {
                this.layoutManager = LinearLayoutManager(it.context, LinearLayoutManager.HORIZONTAL, false)
                this.adapter = it
            }
        }

        // Replacing dataSet swaps the inner list's items for this category.
        itemAdapter.dataSet = holder.item
    }

}
