/*
 * Serializable cashback offer whose identity rests on its id alone.
 */
package de.melterel.android.app.start

import de.melterel.android.model.BranchInfo
import de.melterel.android.model.Retailer

import java.io.Serializable
import java.util.Date

data class Cashback(
        val id: Long,
        val imageUrl: String,
        val title: String,
        val description: String,
        val startDate: Date,
        val endDate: Date,
        val userLimit: Long,
        val remainingTotal: Long,
        val limitationLevel: String,
        val facevalueType: String,
        val facevalueText: String,
        val disclaimer: String?,
        val link: String?,
        val brand: Retailer?,
        val retailers: Array<Retailer>?,
        val rebatableItems: Array<BranchInfo.RebatableInfo>?) : Serializable {

    /**
     * Two offers with the same id are equal even if every other field differs. Null or a
     * non-Cashback gives a null id on the right, so the result is false.
     */
    override fun equals(other: Any?): Boolean = (id == (other as? Cashback)?.id)

    /**
     * Uses only id, which keeps it consistent with equals.
     */
    override fun hashCode(): Int = id.hashCode()
}
