/*
 * Shows cashback items in a fullscreen pager dialog and runs the gallery-based receipt upload for
 * items without a link. The adapter calls showBottomDialog, which stores the promotion id and
 * opens a bottom dialog. That dialog's image callback launches a system chooser through an
 * activity-result launcher. When images come back, they are stored and run through document
 * detection. The resulting pages are published as a fragment result, and a
 * ReceiptUploadFromGallery dialog is opened for the stored promotion id.
 */
package de.melterel.android.app.coupon

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.setFragmentResult
import de.elvivio.app.putValue
import de.melterel.android.R
import de.melterel.android.app.components.DialogImplementation
import de.melterel.android.app.components.ProcessImageImpl
import de.melterel.android.app.rating.RatingEvent
import de.melterel.android.app.rating.RatingManager
import de.melterel.android.app.receiptUpload.ReceiptUploadFromGallery
import de.melterel.android.app.start.Cashback
import de.melterel.android.app.start.Store
import io.scanbot.sdk.core.contourdetector.DetectionResult
import io.scanbot.sdk.persistence.Page
import io.scanbot.sdk.process.ImageFilterType

class CashbackDetailFragment : MultiDetailFragment<Cashback>() {

    private var promId: String? = null

    /**
     * Does nothing if the view is gone. For position 2 of 10 items, the position text reads
     * "3/10", and the validity text shows that item's end date in the shared format.
     */
    override fun updateFooter(position: Int, items: List<Cashback>) {
        val view = view ?: return
        val textPosition = view.findViewById<TextView>(R.id.text_position)
        val textValidUntil = view.findViewById<TextView>(R.id.text_valid_until)

        textPosition.text = "${position + 1}/${items.size}"
        textValidUntil.text =
            "Gültig bis ${MultiDetailFragment.dateFormat.format(items[position].endDate)}"
    }

    override fun onDestroy() {
        super.onDestroy()
        // Each time the fragment is destroyed, it adds a rating score for closing a detail view,
        // passing the possibly null activity.
        RatingManager.increaseScoreAndRequestRating(RatingEvent.CLOSE_DETAIL, activity)
    }

    override fun createPagerAdapter(
        context: Context,
        parentFragmentManager: FragmentManager,
        items: List<Cashback>
    ): CashbackDetailAdapter {
        return CashbackDetailAdapter(context, parentFragmentManager, this, items)
    }

    /**
     * Registered as a property initializer, so registration happens while the fragment is being
     * created, which the activity-result API requires before the fragment starts. The callback
     * runs only on RESULT_OK with non-null data.
     */
    private val selectPictureFromGalleryResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                processImage(result.data!!)
                setFragmentResult(
                    "ServiceFormFragment",
                    bundleOf("imagePreviewPathKey" to processImage(result.data!!))
                )
                // promId comes from the last showBottomDialog call. If none happened, toString()
                // turns null into the text "null".
                ReceiptUploadFromGallery.createInstance(
                    promId.toString(),
                    false
                )
                    .show(parentFragmentManager, null)
            }
        }

    /**
     * Stores the id before the dialog opens, so that the later gallery result can still find which
     * promotion it belongs to.
     */
    fun showBottomDialog(promotionId: String) {
        this.promId = promotionId
        DialogImplementation().showBottomDialog(
            layoutInflater,
            requireContext(),
            ::importImageWithDetect,
            promotionId,
            false
        )
    }

    companion object {
        fun createInstance(
            store: Store?,
            items: List<Cashback>,
            index: Int,
            couponId: String?,
        ): CashbackDetailFragment {
            // The items list is converted to an array for the arguments bundle. The store and
            // coupon id may be null, and index selects the page shown first.
            return CashbackDetailFragment().apply {
                arguments = Bundle().apply {
                    putValue(MultiDetailFragment.KEY_ITEMS, items.toTypedArray())
                    putValue(MultiDetailFragment.KEY_STORE, store)
                    putValue(MultiDetailFragment.KEY_INDEX, index)
                    putValue(MultiDetailFragment.KEY_COUPON_ID, couponId)
                }
            }
        }
    }

    override fun getTheme() = R.style.Dialog_Theme_Fullscreen

    /**
     * Asks for any image type through ACTION_GET_CONTENT inside a chooser, allowing several images
     * and sources that are not local.
     */
    private fun importImageWithDetect() {
        Intent().apply {
            type = "image/*"
            action = Intent.ACTION_GET_CONTENT
            putExtra(Intent.EXTRA_LOCAL_ONLY, false)
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }.also { intent ->
            selectPictureFromGalleryResultLauncher.launch(
                Intent.createChooser(
                    intent,
                    "Select Image"
                )
            )
        }
    }

    /**
     * Each bitmap from the gallery result is saved to page storage and wrapped in a Page with an
     * empty polygon, an OK detection result and no filter. It is then replaced by the page that
     * detectDocument returns. The output list keeps the input order, and an empty result gives an
     * empty list.
     */
    private fun processImage(data: Intent): List<Page> {
        val impl = ProcessImageImpl(requireContext())
        val bitmaps = impl.processGalleryResult(data = data)
        val fileStorage = impl.pageFileStorageInstance()
        val pageProcessor = impl.pageProcessorInstance()
        val pages = mutableListOf<Page>()
        for (bitmap in bitmaps) {
            val imageUri = fileStorage.add(image = bitmap)
            val page = Page(
                uri = imageUri,
                polygon = listOf(),
                detectionResult = DetectionResult.OK,
                filter = ImageFilterType.NONE
            )
            pages.add(pageProcessor.detectDocument(page))
        }
        return pages.toList()
    }
}
