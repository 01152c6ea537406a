package de.melterel.android.app.start

import java.io.Serializable

/**
 * The section kinds a Section can declare, serialized along with it.
 */
enum class SectionType :Serializable {
	topDeals,
	favoriteMarket,
	moreCashbacks,
	moreBrochures,
	partnerOffers;
}
