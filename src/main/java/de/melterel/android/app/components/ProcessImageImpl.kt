/*
 * Converts a gallery picker result into Scanbot pages: processGalleryResult resolves the picked
 * URIs to bitmaps, and processImage stores each bitmap in page file storage and runs document
 * detection on it.
 */
package de.melterel.android.app.components

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import io.scanbot.sdk.ScanbotSDK
import io.scanbot.sdk.core.contourdetector.DetectionResult
import io.scanbot.sdk.persistence.Page
import io.scanbot.sdk.process.ImageFilterType
import java.io.IOException

class ProcessImageImpl(val context : Context) : IProcessImage {

    override fun processImage(data : Intent):List<Page> {
        val galleryBitmaps = processGalleryResult(data)
        val fileStorage = pageFileStorageInstance()
        val pageProcessor = pageProcessorInstance()

        val listOfPage = arrayListOf<Page>()

        galleryBitmaps.forEach {
            // Each page starts with no polygon, DetectionResult.OK and no filter; the page
            // returned by detectDocument is the one kept.
            listOfPage.add(pageProcessor.detectDocument(Page(fileStorage.add(it), emptyList(), DetectionResult.OK, ImageFilterType.NONE)))
        }

        return listOfPage
    }

    /**
     * Each call constructs a new ScanbotSDK from the application context.
     */
    override fun pageProcessorInstance() = ScanbotSDK(context.applicationContext).createPageProcessor()

    override fun pageFileStorageInstance() = ScanbotSDK(context.applicationContext).createPageFileStorage()

    override fun processGalleryResult(data : Intent): List<Bitmap> {
        // A single pick arrives in data; several picks arrive in clipData, which must then be
        // non-null.
        val uris = data.data?.let { listOf(it) } ?: run {
            val clipData = data.clipData!!
            (0 until clipData.itemCount).map { idx ->
                val clipItem = clipData.getItemAt(idx) //ClipData.Item
                clipItem.uri
            }
        }

        // Images whose loading throws IOException are dropped, so three URIs with one unreadable
        // yield two bitmaps.
        return uris.mapNotNull { uri ->
            try {
                MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
            } catch (e: IOException) {
                null
            }
        }
    }
}
