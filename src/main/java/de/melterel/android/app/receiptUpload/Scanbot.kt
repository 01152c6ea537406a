package de.melterel.android.app.receiptUpload

import android.app.Application
import android.content.Context
import io.scanbot.sdk.ScanbotSDK
import io.scanbot.sdk.ScanbotSDKInitializer
import io.scanbot.sdk.ui.view.camera.configuration.DocumentScannerConfiguration

/**
 * Access to the document scanner SDK, initialised once with the application.
 */
object Scanbot {
    private lateinit var application: Application

    @JvmStatic
    fun init(application: Application) {
        this.application = application
        ScanbotSDKInitializer().initialize(application)
    }

    /**
     * Whether the SDK may be used, i.e. its licence is valid.
     */
    fun isActive(context: Context) = ScanbotSDK(context).isLicenseValid()

    fun createDocumentScannerConfig(context: Context) = DocumentScannerConfiguration()

    fun getPdfRenderer() = ScanbotSDK(application).createPdfRenderer()

    fun getPageStorage() = ScanbotSDK(application).createPageFileStorage()
}
