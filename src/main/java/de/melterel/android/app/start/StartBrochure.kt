package de.melterel.android.app.start

import de.melterel.android.model.Brochure
import de.melterel.android.model.BrochurePage
import de.melterel.android.model.Retailer
import java.io.Serializable

/**
 * A Brochure carrying its retailer, category and first page. getRetailerId reads the id from the
 * retailer.
 */
data class StartBrochure(
		val retailer:Retailer,
		val category:Category,
		val firstPage:BrochurePage
):Brochure(), Serializable {

	override fun getRetailerId():Int {
		return retailer.id
	}
}
