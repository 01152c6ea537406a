/*
 * A list adapter showing rebatable products, one row per item with its name and GTIN.
 */
package de.melterel.android.app.coupon

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import de.melterel.android.R
import de.melterel.android.model.BranchInfo.RebatableInfo

class ProductsAdapter(private val inflater: LayoutInflater, private val items: List<RebatableInfo>) : BaseAdapter() {

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    /**
     * The GTIN serves as the row id.
     */
    override fun getItemId(position: Int): Long {
        return items[position].gtin
    }

    /**
     * Recycled rows are reused, and a new row is inflated only when none is offered.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        if (view == null) {
            view = inflater.inflate(R.layout.item_rebatable, parent, false)
        }

        val item = getItem(position) as RebatableInfo

        view!!.findViewById<TextView>(R.id.text_name).text = item.name
        view.findViewById<TextView>(R.id.text_gtin).text = item.gtin.toString()

        return view
    }

}
