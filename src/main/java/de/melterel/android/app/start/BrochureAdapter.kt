/*
 * Binds brochure teasers (retailer image, retailer name, validity period) into horizontal list
 * rows. It logs an impression each time a row is bound. Tapping a row opens the brochure screen
 * with the bound item. Setting userData schedules a refresh of the first row only.
 */
package de.melterel.android.app.start

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import de.elvivio.adapter.BaseRecyclerAdapter
import de.elvivio.adapter.BaseViewHolder
import de.elvivio.app.putValue
import de.elvivio.app.FragmentContainerActivity
import de.elvivio.app.FragmentUtil
import de.elvivio.widget.AsyncImageView
import de.melterel.android.R
import de.melterel.android.app.brochures.BrochureFragment
import de.melterel.android.app.brochures.TrackingEvent
import de.melterel.android.app.brochures.TrackingEventName
import de.melterel.android.model.UserData
import de.melterel.android.tracking.Tracking

import java.text.SimpleDateFormat

import kotlin.properties.Delegates

open class BrochureAdapter(val context: Context) : BaseRecyclerAdapter<StartBrochure>() {
    private val handler = Handler()
    /**
     * Every assignment, even of the same value, posts notifyItemChanged(0) to the handler. The
     * refresh therefore runs after the setter returns, on the thread the adapter was created on.
     */
    var userData: UserData? by Delegates.observable<UserData?>(null) { _, _, _ ->
        handler.post { notifyItemChanged(0) }
    }

    override fun inflateItemView(itemViewType: Int, parent: ViewGroup): View {
        return LayoutInflater.from(context).inflate(R.layout.item_start_brochure, parent, false)
    }

    /**
     * Open so subclasses can change or drop tracking. The empty lambda ignores the tracking call's
     * completion.
     */
    protected open fun trackImpression(item: StartBrochure) {
        Tracking.trackBrochureEvent(TrackingEvent(TrackingEventName.IMPRESSION,
                TrackingEvent.TrackingProps(
                        item.retailerId,
                        item.id,
                        Tracking.getLastKnownTrackingLocation(context))),
                {})
    }

    /**
     * Rows are bound again on recycling and on notifyItemChanged, so one brochure can be tracked
     * several times.
     */
    override fun fillItemView(holder: BaseViewHolder<StartBrochure>) {
        holder.itemView.findViewById<AsyncImageView>(R.id.image).let {
            ImageLoadingAnimationHelper.setImageUrlWithAnimation(it, holder.item.firstPage.imageUrl);
        }
        (holder.itemView.findViewById<TextView>(R.id.text_title)).text = holder.item.retailer.name
        val text = StringBuilder()
        val start = holder.item.validFrom
        val end = holder.item.validTo
        // Both dates are needed. If either is null, the period text is set to an empty string,
        // which also clears text left over from a recycled row. For example, 1 March to 7 March
        // gives "01.03-07.03".
        if (start != null && end != null) {
            text.append(dateFormat.format(start))
            text.append("-")
            text.append(dateFormat.format(end))
        }

        trackImpression(holder.item)

        (holder.itemView.findViewById<TextView>(R.id.text_period)).text = text.toString()
        // Opens BrochureFragment in its own container activity. The bound item is passed under
        // BROCHURE_KEY.
        holder.itemView.setOnClickListener {
            Bundle().let {
                it.putValue(BrochureFragment.BROCHURE_KEY, holder.item)
                FragmentUtil(context, R.anim.dialog_enter_vertical, R.anim.fade_out)
                        .startFragmentAsActivity(BrochureFragment::class.java,
                                FragmentContainerActivity::class.java, it)
            }
        }
    }

    companion object {
        /**
         * Shared by all instances. The pattern shows only day and month, so a period that spans a
         * year boundary shows no year.
         */
        val dateFormat = SimpleDateFormat("dd.MM")
    }
}
