/*
 * Binds cashback offers into start-screen rows: image, face-value text, title, user limit, a
 * three-dot limitation indicator and an end date. The redeem button is always hidden. Offers with
 * a link hide the user-limit text. The indicator colours come from the limitationLevel string.
 */
package de.melterel.android.app.start

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import de.elvivio.adapter.BaseRecyclerAdapter
import de.elvivio.adapter.BaseViewHolder
import de.elvivio.widget.AsyncImageView
import de.melterel.android.R

import java.text.SimpleDateFormat

class CashbackAdapter(val context: Context) : BaseRecyclerAdapter<Cashback>() {

    companion object {
        private val dateFormat = SimpleDateFormat("dd.MM.yyyy")
    }

    override fun inflateItemView(itemViewType: Int, parent: ViewGroup): View {
        return LayoutInflater.from(context).inflate(R.layout.item_start_cashback, parent, false)
    }

    override fun fillItemView(holder: BaseViewHolder<Cashback>) {
        val image = holder.itemView.findViewById<AsyncImageView>(R.id.image)
        // The transparent 16:9 drawable is passed as the image placeholder.
        ImageLoadingAnimationHelper.setImageUrlWithAnimation(image, holder.item.imageUrl, R.drawable.transparent_16_9)

        (holder.itemView.findViewById<TextView>(R.id.text_save_amount)).text = holder.item.facevalueText
        val userLimit = (holder.itemView.findViewById<TextView>(R.id.user_limit_text))
        // The limit count is inserted into the format string as text. Made visible here on every
        // bind because a later step may hide it.
        userLimit.text = context.resources.getString(R.string.cashback_deals_user_limit_count, holder.item.userLimit.toString())
        userLimit.visibility = View.VISIBLE
        val dots = (holder.itemView.findViewById<LinearLayout>(R.id.limitation_level_container))
        dots.visibility = View.VISIBLE
        val limitationLevelOneIV: ImageView = holder.itemView.findViewById(R.id.limitation_level_iv1)
        val limitationLevelTwoIV: ImageView = holder.itemView.findViewById(R.id.limitation_level_iv2)
        val limitationLevelThreeIV: ImageView = holder.itemView.findViewById(R.id.limitation_level_iv3)

        (holder.itemView.findViewById<TextView>(R.id.text_title)).text = holder.item.title
        (holder.itemView.findViewById<TextView>(R.id.button_redeem)).visibility = View.GONE

        // When a link is present, the limit text stays hidden, including the red-level text set
        // below.
        if (holder.item.link != null) {
            userLimit.visibility = View.GONE
        }

        // green colours all three dots green, yellow colours two yellow and one grey, and red
        // colours one red and two grey. Red also replaces the limit text with a fixed message. Any
        // other value applies no filter to the dots.
        when (holder.item.limitationLevel) {
            "green" -> {
                // mutate() gives this view its own drawable state, so the filter does not recolour
                // other views that share the same dot drawable. MULTIPLY tints the dot by the
                // chosen colour.
                limitationLevelOneIV.drawable.mutate().setColorFilter(context.resources.getColor(R.color.cashback_deals_indicator_green), PorterDuff.Mode.MULTIPLY)
                limitationLevelTwoIV.drawable.mutate().setColorFilter(context.resources.getColor(R.color.cashback_deals_indicator_green), PorterDuff.Mode.MULTIPLY)
                limitationLevelThreeIV.drawable.mutate().setColorFilter(context.resources.getColor(R.color.cashback_deals_indicator_green), PorterDuff.Mode.MULTIPLY)
            }
            "yellow" -> {
                limitationLevelOneIV.drawable.mutate().setColorFilter(context.resources.getColor(R.color.cashback_deals_indicator_yellow), PorterDuff.Mode.MULTIPLY)
                limitationLevelTwoIV.drawable.mutate().setColorFilter(context.resources.getColor(R.color.cashback_deals_indicator_yellow), PorterDuff.Mode.MULTIPLY)
                limitationLevelThreeIV.drawable.mutate().setColorFilter(context.resources.getColor(R.color.grey_03), PorterDuff.Mode.MULTIPLY)
            }
            "red" -> {
                limitationLevelOneIV.drawable.mutate().setColorFilter(context.resources.getColor(R.color.cashback_deals_indicator_red), PorterDuff.Mode.MULTIPLY)
                limitationLevelTwoIV.drawable.mutate().setColorFilter(context.resources.getColor(R.color.grey_03), PorterDuff.Mode.MULTIPLY)
                limitationLevelThreeIV.drawable.mutate().setColorFilter(context.resources.getColor(R.color.grey_03), PorterDuff.Mode.MULTIPLY)
                userLimit.text = context.resources.getString(R.string.cashback_deals_user_limit_red)
            }
        }

        (holder.itemView.findViewById<TextView>(R.id.text_valid_until)).text = "Gültig bis " + dateFormat.format(holder.item.endDate)
    }

    /**
     * Resolves a colour resource through ContextCompat and returns a SRC_IN filter. The filter
     * replaces a drawable's colours with that colour while keeping the drawable's shape and alpha.
     */
    fun colorDots(color: Int, context: Context): PorterDuffColorFilter {
        return PorterDuffColorFilter(ContextCompat.getColor(context, color), PorterDuff.Mode.SRC_IN)
    }
}
