/*
 * Stand-in for the Scanbot document scanner SDK (licensed, not served, and it drives the camera):
 * there is never a licence here, so the licence check always fails; the page storage and the
 * PDF renderer work on plain files.
 */
package io.scanbot.sdk

import android.content.Context
import io.scanbot.sdk.docprocessing.PageProcessor
import io.scanbot.sdk.persistence.PageFileStorage
import io.scanbot.sdk.process.PDFRenderer

class ScanbotSDK(context: Context) {

    private val context = context.applicationContext

    fun isLicenseValid() = false

    fun createPageProcessor() = PageProcessor()

    fun createPageFileStorage() = PageFileStorage(context)

    fun createPdfRenderer() = PDFRenderer(context)
}
