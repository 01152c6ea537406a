/*
 * Declares gallery image handling: turning a picker result Intent into bitmaps or Scanbot pages,
 * plus factories for the processor and storage used.
 */
package de.melterel.android.app.components

import android.content.Intent
import android.graphics.Bitmap
import io.scanbot.sdk.docprocessing.PageProcessor
import io.scanbot.sdk.persistence.Page
import io.scanbot.sdk.persistence.PageFileStorage

interface IProcessImage {
    fun processImage(data : Intent):List<Page>
    fun pageProcessorInstance() : PageProcessor
    fun pageFileStorageInstance() : PageFileStorage
    fun processGalleryResult(data : Intent):List<Bitmap>
}
