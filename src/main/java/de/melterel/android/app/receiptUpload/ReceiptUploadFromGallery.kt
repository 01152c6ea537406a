package de.melterel.android.app.receiptUpload

import android.os.Bundle
import androidx.core.os.bundleOf
import io.scanbot.sdk.persistence.Page

/**
 * Receipt upload of the pages picked from the gallery. The picker hands them over as the fragment
 * result "ServiceFormFragment" before this fragment is shown.
 */
class ReceiptUploadFromGallery : ReceiptUploadFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The result is delivered once this fragment is started, so after its views exist.
        parentFragmentManager.setFragmentResultListener("ServiceFormFragment", this) { _, result ->
            @Suppress("UNCHECKED_CAST")
            val resultPages = result.getSerializable("imagePreviewPathKey") as? List<Page>
            pages.clear()
            resultPages?.let { pages.addAll(it) }
            if (pages.isNotEmpty()) handlePagesAndUpdateUI(pages) else showErrorDialogToQuit()
        }
    }

    companion object {
        fun createInstance(promotionId: String, isRefund: Boolean) = ReceiptUploadFromGallery().apply {
            arguments = bundleOf(
                ReceiptUploadFragment.CASHBACK_ID_KEY to promotionId,
                ReceiptUploadFragment.PREVIOUS_FRAGMENT_KEY to isRefund
            )
        }
    }
}
