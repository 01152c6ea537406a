/*
 * Shows pages captured by the scanner's DocumentScannerActivity in a horizontal, snapping
 * carousel, then either uploads them or hands an image path back to the caller. The retake button
 * goes through startReceiptScan and getPagesLauncher, which refill the shared pages list and pass
 * it to handlePagesAndUpdateUI. That method loads preview bitmaps in parallel and updates the
 * buttons, the indicator and the adapter. On upload, refund mode returns the last page's preview
 * path as a fragment result. Otherwise the pages are rendered to an A4 PDF and sent with
 * cashbackId through ApiCalls. A cancelled scan, an empty scan or a missing PDF closes the
 * fragment, either directly or through the error dialog.
 */
package de.melterel.android.app.receiptUpload

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import de.elvivio.http.HttpResult
import de.elvivio.image.ImageFileTask
import de.elvivio.image.SimpleImageTarget
import de.elvivio.uicomponents.loading.state.StatefulLoadingComponent
import de.elvivio.uicomponents.loading.state.behaviour.ViewStateBehaviour
import de.elvivio.widget.CircleIndicatorDecoration
import de.melterel.android.R
import de.melterel.android.api.ApiCalls
import de.melterel.android.app.components.ModalFullScreenDialogFragment
import io.scanbot.sdk.persistence.Page
import io.scanbot.sdk.persistence.PageFileStorage
import io.scanbot.sdk.process.PDFPageSize
import io.scanbot.sdk.ui.view.camera.DocumentScannerActivity
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class ReceiptUploadFragment : ModalFullScreenDialogFragment() {

    private lateinit var recycler: RecyclerView
    private val adapter = PagesAdapter()

    private lateinit var decoration: RecyclerView.ItemDecoration

    private lateinit var retakePhotoButton: Button
    private lateinit var uploadPhotoButton: Button

    private lateinit var loadingComponent: StatefulLoadingComponent

    /**
     * Shared by both submit paths; each successful scan replaces its contents.
     */
    var pages = mutableListOf<Page>()
    /**
     * Stays empty when no id argument was supplied; it is sent as is with the upload.
     */
    var cashbackId: String = ""

    /**
     * Chooses between returning a path (true) and uploading a PDF (false) when upload is tapped.
     */
    private var isFromRefundFragment = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads the arguments packed by createInstance; missing keys fall back to an empty id and
        // non-refund mode.
        cashbackId = arguments?.getString(CASHBACK_ID_KEY) ?: ""
        isFromRefundFragment = arguments?.getBoolean(PREVIOUS_FRAGMENT_KEY) ?: false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_receipt_upload, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Switches between the loading circle and the recycler; it starts in loading until the
        // first pages are shown.
        loadingComponent = StatefulLoadingComponent().apply {
            loadingBehaviour =  ViewStateBehaviour(view.findViewById(R.id.loading_circle))
            successBehaviour =  ViewStateBehaviour(view.findViewById(R.id.pages_recycler))
            showLoading()
        }

        decoration = CircleIndicatorDecoration().apply {
            setColorActive(resources.getColor(R.color.orange_01))
        }

        recycler = view.findViewById<RecyclerView>(R.id.pages_recycler).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            addItemDecoration(decoration)
            adapter = this@ReceiptUploadFragment.adapter
        }
        // Snapping settles the carousel on one page per swipe.
        LinearSnapHelper().attachToRecyclerView(recycler)

        retakePhotoButton = view.findViewById<Button>(R.id.button_new_photo).also {
            it.setOnClickListener { startReceiptScan(getPagesLauncher) }
        }

        uploadPhotoButton = view.findViewById<Button>(R.id.button_upload_receipt).also { button ->
            button.setOnClickListener {
                if (isFromRefundFragment) {
                    submitRefundForm()
                } else {
                    submitReceiptUpload()
                }
            }
        }
    }

    private fun submitRefundForm() {
        // Only the last page's preview path is returned, or null if there are no pages.
        saveReceiptAndFinish(getSingleImagePathPages(pages))
    }

    private fun submitReceiptUpload() {
        // Renders every page into a single fixed-A4 PDF; a null result is handled by
        // startReceiptUpload.
        val pdfFile = Scanbot.getPdfRenderer().renderDocumentFromPages(pages, PDFPageSize.FIXED_A4)
        startReceiptUpload(pdfFile)
    }

    /**
     * This is a property initializer, so registration happens when the fragment is constructed;
     * the Activity Result API requires registration before the fragment is started.
     */
    val getPagesLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Clearing first makes a retake replace the earlier pages instead of appending to
                // them.
                pages.clear()
                val resultPages =
                    result.data?.getParcelableArrayExtra(DocumentScannerActivity.SNAPPED_PAGE_EXTRA)?.map { it as Page }
                if (resultPages != null) pages.addAll(resultPages)
                if (pages.isNotEmpty()) handlePagesAndUpdateUI(pages)
                else showErrorDialogToQuit()
            } else {
                // Any non-OK result, including a cancelled retake, closes the whole fragment.
                dismiss()
            }
        }

    private fun startReceiptUpload(file: File?) {
        if (file != null) {
            // With no context attached, nothing is uploaded and no dialog is shown.
            context?.let { context ->
                val uploadDialog = UploadDialog(context).apply {
                    // Closing the upload dialog, after either success or error, also closes this
                    // fragment.
                    setOnDismissListener { this@ReceiptUploadFragment.dismiss() }
                    show()
                }
                // The whole PDF is read into memory; Base64 grows it by about four thirds, so a
                // 300 KB file becomes a string of roughly 400 KB.
                val base64image = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
                val receiptUploadData = ReceiptUploadData(cashbackId, base64image)
                // Any status that HttpResult treats as OK shows success; every other status shows
                // the returned error.
                ApiCalls().uploadReceipt(receiptUploadData) { statusCode, _, error ->
                    when {
                        HttpResult.isStatusOK(statusCode) -> uploadDialog.showSuccess()
                        else -> uploadDialog.showError(error)
                    }
                }
            }
        } else {
            showErrorDialogToQuit()
        }
    }

    private fun saveReceiptAndFinish(file: String?) {
        val result = bundleOf(
            "UploadedReceiptImage" to file
        )
        // The parent must listen on this request key and read the "UploadedReceiptImage" entry,
        // which can be null.
        setFragmentResult("FragmentRequestKey", result)
        dismiss()
    }

    fun startReceiptScan(launcher: ActivityResultLauncher<Intent>) {
        context?.let {
            // When the scanner SDK is inactive, no scan is started and only the delayed error
            // dialog appears.
            if (!Scanbot.isActive(it)) {
                // Scanner SDK not active: wait a moment, then show an error dialog
                lifecycleScope.launch {
                    delay(1000)
                    showErrorDialogToQuit()
                }
            } else {
                launcher.launch(DocumentScannerActivity.newIntent(it, Scanbot.createDocumentScannerConfig(it)))
            }

        }
    }

    fun handlePagesAndUpdateUI(pages: Collection<Page>) {
        lifecycleScope.launch {
            val images = loadImagesFromPages(pages)
            // Plural quantity is the number of bitmaps that loaded, which can be less than the
            // number of pages.
            retakePhotoButton.text = context?.resources?.getQuantityText(
                R.plurals.receipt_scan_new_photo_button, images.size
            )
            // Upload is enabled only when at least one preview loaded.
            uploadPhotoButton.isEnabled = images.isNotEmpty()

            // The circle indicator only makes sense for two or more pages; one page gets none.
            // The view already added it once, so it is removed before it is added again.
            recycler.removeItemDecoration(decoration)
            if (images.size >= 2) recycler.addItemDecoration(decoration)

            adapter.setDataSet(images)
            loadingComponent.showSuccess()
        }
    }

    private suspend fun loadImagesFromPages(scanResultPages: Collection<Page>): List<Bitmap> =
        withContext(Dispatchers.Default) {
            // One deferred per page is created in page order, so the bitmaps keep the page order.
            val images: MutableList<Deferred<Bitmap?>> = mutableListOf()
            scanResultPages.forEach {
                val path = Scanbot.getPageStorage().getPreviewImageURI(it.pageId, PageFileStorage.PageFileType.DOCUMENT).path
                images.add(lifecycleScope.async { loadImageFromPath(path) })
            }
            // awaitAll waits for every load; pages whose image failed give null and are dropped by
            // filterNotNull.
            val loadedImages = images.awaitAll()
            loadedImages.filterNotNull()
        }

    private fun getSingleImagePathPages(scanResultPages: Collection<Page>): String? {
        var path: String? = null
        scanResultPages.forEach {
            // Each pass overwrites path, so the last page's path is the one kept.
            path = Scanbot.getPageStorage().getPreviewImageURI(it.pageId, PageFileStorage.PageFileType.DOCUMENT).path
        }
        return path
    }

    private suspend fun loadImageFromPath(path: String?): Bitmap? {
        // Wraps the callback-based ImageFileTask into a suspend call; run() executes on the
        // calling coroutine's thread and the callback resumes the continuation.
        return suspendCoroutine { continuation ->
            if (!TextUtils.isEmpty(path)) {
                val imageFileTask = ImageFileTask(object : SimpleImageTarget() {
                    override fun handleImageBitmap(bitmap: Bitmap?) {
                        continuation.resume(bitmap)
                    }
                }, path!!)
                imageFileTask.run()
            } else {
                // A null or empty path yields null, which loadImagesFromPages filters out.
                continuation.resume(null)
            }
        }
    }

    fun showErrorDialogToQuit() {
        AlertDialog.Builder(context).run {
            setTitle(this@ReceiptUploadFragment.context?.getString(R.string.error_dialog_title))
            setMessage(this@ReceiptUploadFragment.context?.getString(R.string.error_dialog_body))
            // Pressing OK cancels the dialog, which fires the dismiss listener; any way of closing
            // the dialog therefore also closes the fragment.
            setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.cancel() }
                .setOnDismissListener { dismiss() }
                .create().show()
        }
    }

    companion object {

        const val PREVIOUS_FRAGMENT_KEY = "isFromRefundFragment"

        const val CASHBACK_ID_KEY = "ReceiptUploadCashbackId"

        @JvmStatic
        fun createInstance(cashbackId: String, isRefund: Boolean): ReceiptUploadFragment {
            return ReceiptUploadFragment().apply {
                arguments = Bundle().apply {
                    this.putString(CASHBACK_ID_KEY, cashbackId)
                    this.putBoolean(PREVIOUS_FRAGMENT_KEY, isRefund)
                }
            }
        }
    }
}
