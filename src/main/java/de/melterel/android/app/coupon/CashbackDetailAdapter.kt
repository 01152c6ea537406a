/*
 * Builds one full-page detail view per cashback item for a swipeable pager, filling it from the
 * item's fields. The action button follows one of two paths. If the item has a link, the button
 * opens that link in an external viewer. Otherwise it hands the item id to the owning
 * CashbackDetailFragment, which opens the receipt upload dialog. Each page also shows a three-dot
 * limitation indicator, coloured from the item's limitation level, and a list of rebatable
 * products that is hidden when the list is empty.
 */
package de.melterel.android.app.coupon

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.fragment.app.FragmentManager
import com.google.android.material.appbar.AppBarLayout
import de.elvivio.adapter.SimplePagerAdapter
import de.elvivio.widget.AsyncImageView
import de.elvivio.widget.LinearAdapterLayout
import de.melterel.android.R
import de.melterel.android.app.start.Cashback
import java.text.SimpleDateFormat

class CashbackDetailAdapter(
    context: Context,
    private val fragmentManager: FragmentManager,
    private val fragment: CashbackDetailFragment,
    items: List<Cashback>
) :
    SimplePagerAdapter<Cashback>(context, items) {

    /**
     * Inflates and binds a fresh page for the item at position. The pager base class decides when
     * pages are created, so this method keeps no state between calls.
     */
    override fun createPage(inflater: LayoutInflater, position: Int): View {
        // The root is passed as null, so the layout is not attached here and is returned
        // unattached for the pager to add.
        val view = inflater.inflate(R.layout.item_cashback_detail, null, false)
        // Throws if the base adapter holds no list. position must be a valid index into items.
        val item = items!![position]

        val button = view.findViewById<Button>(R.id.button_submit)
        val userLimitText = view.findViewById<TextView>(R.id.user_limit_text)
        val appBar = view.findViewById<AppBarLayout>(R.id.appBarLayout)
        // The app bar, loading spinner and close button in this layout are always hidden on pager
        // pages.
        appBar.visibility = View.GONE
        val loadingCircle = view.findViewById<ProgressBar>(R.id.loading_circle)
        loadingCircle.visibility = View.GONE
        val closeButton = view.findViewById<ImageView>(R.id.button_close)
        closeButton.visibility = View.GONE

        val userLimitWithNumber = context.resources.getString(
            R.string.cashback_deals_user_limit_count,
            item.userLimit.toString()
        )

        userLimitText.text = userLimitWithNumber
        // A limit of zero or below disables the button, so the click listener below cannot fire.
        if (item.userLimit <= 0) {
            button.isEnabled = false
            button.text = context.getString(R.string.cashback_detail_user_limit_max)
        }
        // Link-based items skip the receipt flow. The receipt hint is removed, and the limit label
        // and value become INVISIBLE rather than GONE, so they still take up layout space.
        if(item.link != null){
            button.text = "Jetzt teilnehmen"
            view.findViewById<TextView>(R.id.item_cashback_receipt_hint_text).visibility = View.GONE
            view.findViewById<TextView>(R.id.label_user_limit_text).visibility = View.INVISIBLE
            view.findViewById<TextView>(R.id.user_limit_text).visibility = View.INVISIBLE
        }
        else {
            button.text = context.getString(R.string.receipt_scan_upload_button)
        }
        // The listener reads item.link at click time and chooses between two actions: an
        // ACTION_VIEW intent for the link, or the fragment's upload dialog keyed by the item id as
        // a string.
        button.setOnClickListener {
            if (item.link != null) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(item.link))
                context.startActivity(intent)
            } else {
                fragment.showBottomDialog(item.id.toString())
            }
        }

        // Formats dates as two-digit day, two-digit month and four-digit year, separated by dots,
        // in the device's default locale and time zone.
        val dateFormat = SimpleDateFormat("dd.MM.yyyy")

        view.findViewById<AsyncImageView>(R.id.image_product).setImageUrl(item.imageUrl)
        view.findViewById<TextView>(R.id.text_save_amount).text = item.facevalueText
        view.findViewById<TextView>(R.id.item_cashback_start_date).text = dateFormat.format(item.startDate)
        view.findViewById<TextView>(R.id.item_cashback_end_date).text = dateFormat.format(item.endDate)
        view.findViewById<TextView>(R.id.text_product_name).text = item.title
        val conditionText = view.findViewById<TextView>(R.id.text_condition)
        // The description is parsed as HTML in legacy mode. LinkMovementMethod makes any anchors
        // in it tappable.
        conditionText.text = HtmlCompat.fromHtml(item.description, 0)
        conditionText.movementMethod = LinkMovementMethod.getInstance();

        val limitationLevelContainer = view.findViewById<LinearLayout>(R.id.limitation_level_container)
        limitationLevelContainer.visibility = View.VISIBLE

        val textDisclaimer = view.findViewById<TextView>(R.id.text_disclaimer)

        textDisclaimer.text = item.disclaimer

        // The disclaimer is hidden when null or empty. A non-null value is then re-set as parsed
        // HTML, replacing the raw text assigned above.
        textDisclaimer.visibility = if (item.disclaimer.isNullOrEmpty()) View.GONE else View.VISIBLE

        if (item.disclaimer != null) {
            textDisclaimer.text = HtmlCompat.fromHtml(item.disclaimer, 0)
        }

        val limitationLevelIv1 = view.findViewById<ImageView>(R.id.limitation_level_iv1)
        val limitationLevelIv2 = view.findViewById<ImageView>(R.id.limitation_level_iv2)
        val limitationLevelIv3 = view.findViewById<ImageView>(R.id.limitation_level_iv3)
        val limitationLevelIvRedText = view.findViewById<TextView>(R.id.limitation_level_red_msg)

        // Green colours all three dots, yellow colours two and greys the third, and red colours
        // one, greys two and shows the red message. Any other value, including null, leaves the
        // drawables and the message as the layout defines them. mutate() gives each ImageView its
        // own drawable state, so tinting one page does not recolour other views that share the
        // same drawable resource.
        when (item.limitationLevel) {
            ("green") -> {
                limitationLevelIv1.drawable.mutate()
                    .setColorFilter(context.resources.getColor(R.color.cashback_deals_indicator_green), PorterDuff.Mode.MULTIPLY);
                limitationLevelIv2.drawable.mutate()
                    .setColorFilter(context.resources.getColor(R.color.cashback_deals_indicator_green), PorterDuff.Mode.MULTIPLY);
                limitationLevelIv3.drawable.mutate()
                    .setColorFilter(context.resources.getColor(R.color.cashback_deals_indicator_green), PorterDuff.Mode.MULTIPLY);

            }
            ("red") -> {
                limitationLevelIv1.drawable.mutate()
                    .setColorFilter(context.resources.getColor(R.color.cashback_deals_indicator_red), PorterDuff.Mode.MULTIPLY);
                limitationLevelIv2.drawable.mutate()
                    .setColorFilter(context.resources.getColor(R.color.grey_03), PorterDuff.Mode.MULTIPLY);
                limitationLevelIv3.drawable.mutate()
                    .setColorFilter(context.resources.getColor(R.color.grey_03), PorterDuff.Mode.MULTIPLY);
                limitationLevelIvRedText.visibility = View.VISIBLE
            }
            ("yellow") -> {
                limitationLevelIv1.drawable.mutate()
                    .setColorFilter(context.resources.getColor(R.color.cashback_deals_indicator_yellow), PorterDuff.Mode.MULTIPLY);
                limitationLevelIv2.drawable.mutate()
                    .setColorFilter(context.resources.getColor(R.color.cashback_deals_indicator_yellow), PorterDuff.Mode.MULTIPLY);
                limitationLevelIv3.drawable.mutate()
                    .setColorFilter(context.resources.getColor(R.color.grey_03), PorterDuff.Mode.MULTIPLY);
            }
        }

        // A null rebatableItems array becomes an empty list. The product container is then hidden,
        // and the products adapter receives an empty list.
        val products = (item.rebatableItems?.asList() ?: emptyList())
        view.findViewById<LinearAdapterLayout>(R.id.list_products).adapter =
            LayoutInflater.from(context).let { ProductsAdapter(it, products) }
        val containerProducts = view.findViewById<View>(R.id.container_products)
        containerProducts.visibility = if (products.isEmpty()) View.GONE else View.VISIBLE

        return view
    }
}
