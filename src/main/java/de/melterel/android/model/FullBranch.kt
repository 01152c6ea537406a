/*
 * Holds one branch's retailer, address, location, redemption details and optional coupon, cashback
 * and brochure arrays, and can turn itself into a favoriteMarket Section. Equality and hashing use
 * only posId.
 */
package de.melterel.android.model

import de.melterel.android.app.start.Cashback
import de.melterel.android.app.start.Section
import de.melterel.android.app.start.SectionType
import de.melterel.android.app.start.StartBrochure
import de.melterel.android.app.start.Store

import java.io.Serializable

data class FullBranch(
    val posId: String,
    val retailer: Retailer,
    val name: String,
    val street: String,
    val zipcode: String,
    val city: String,
    val location: LatLngLocation,
    val redemptionType: Int,
    val zoom: Float,
    val tan: String,
    val hint: String,
    val disabled: Boolean?,
    val couponItems: Array<BranchInfo.Coupon>?,
    val cashbackItems: Array<Cashback>?,
    val brochureItems: Array<StartBrochure>?
) : Serializable {
    override fun equals(other: Any?): Boolean {
        // No deep compare: branches with the same posId are regarded as equal.
        return posId == (other as? FullBranch)?.posId ?: false
    }

    /**
     * Hashes only posId, which keeps it consistent with equals.
     */
    override fun hashCode(): Int {
        return posId.hashCode()
    }

    /**
     * Wraps this branch as a single Store in a Section and passes the three item arrays through
     * unchanged.
     */
    fun toSection () = Section(
        SectionType.favoriteMarket,
        null,
        arrayOf(Store(redemptionType, zoom, tan, hint).apply {
            this.posId = this@FullBranch.posId
            this.name = this@FullBranch.name
            this.location = this@FullBranch.location
            // Store gets a count rather than the coupons, so a null array gives 0 and three
            // coupons give 3.
            this.coupons = this@FullBranch.couponItems?.size ?: 0
            this.street = this@FullBranch.street
            this.zipcode = this@FullBranch.zipcode
            this.city = this@FullBranch.city
            // A null disabled flag counts as not disabled.
            this.disabled = this@FullBranch.disabled ?: false
            this.retailer = this@FullBranch.retailer
        }),

        couponItems,
        cashbackItems,
        brochureItems
    )
}
