/*
 * Reuses BrochureAdapter's row binding for favorite brochures, then hides the title view so these
 * rows show everything except the title.
 */
package de.melterel.android.app.start

import android.content.Context
import android.view.View
import android.widget.TextView
import de.elvivio.adapter.BaseViewHolder
import de.melterel.android.R

class FavoriteBrochureAdapter(context: Context):BrochureAdapter(context) {
	override fun fillItemView(holder: BaseViewHolder<StartBrochure>) {
		super.fillItemView(holder)
		holder.itemView.findViewById<TextView>(R.id.text_title).visibility = View.GONE
	}
}
