package de.melterel.android.app.receiptUpload

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf

/**
 * Receipt upload that opens the document scanner at once.
 */
class ReceiptUploadFromCamera : ReceiptUploadFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A recreated fragment gets the running scan's result instead.
        if (savedInstanceState == null) startReceiptScan(getPagesLauncher)
    }

    companion object {
        fun createInstance(promotionId: String, isRefund: Boolean) = ReceiptUploadFromCamera().apply {
            arguments = bundleOf(
                ReceiptUploadFragment.CASHBACK_ID_KEY to promotionId,
                ReceiptUploadFragment.PREVIOUS_FRAGMENT_KEY to isRefund
            )
        }
    }
}
