package de.melterel.android.app.start

import de.melterel.android.model.BranchInfo
import java.io.Serializable

/**
 * One start-page section: a nullable type plus one nullable item array for each item kind. Nothing
 * here ties which array is filled to the type.
 */
data class Section (
		val type:SectionType?,
		val topdealItems:Array<TopDeal>?,
		val storeItems:Array<Store>?,
		val couponItems:Array<BranchInfo.Coupon>?,
		val cashbackItems:Array<Cashback>?,
		val brochureItems:Array<StartBrochure>?
):Serializable
