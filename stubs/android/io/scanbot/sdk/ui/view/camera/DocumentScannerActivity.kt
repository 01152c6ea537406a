/*
 * Stand-in for the Scanbot SDK's ready-to-use DocumentScannerActivity (licensed SDK, not served;
 * it drives the camera). There is no camera here and never a licence, so a scan always ends
 * cancelled, with no pages.
 */
package io.scanbot.sdk.ui.view.camera

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import io.scanbot.sdk.ui.view.camera.configuration.DocumentScannerConfiguration

class DocumentScannerActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_CANCELED)
        finish()
    }

    companion object {
        const val SNAPPED_PAGE_EXTRA = "io.scanbot.sdk.SNAPPED_PAGE"

        @JvmStatic
        fun newIntent(context: Context, configuration: DocumentScannerConfiguration) =
            Intent(context, DocumentScannerActivity::class.java)
    }
}
