/*
 * Stand-in for the Scanbot SDK's PageFileStorage (licensed SDK, not served): each page is one
 * JPEG file in the app's files folder, named by its page id. Previews are those files themselves.
 */
package io.scanbot.sdk.persistence

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import java.io.File
import java.util.UUID

class PageFileStorage internal constructor(context: Context) {

    enum class PageFileType {
        DOCUMENT
    }

    private val folder = File(context.filesDir, "scanbot/pages")

    fun add(image: Bitmap): String {
        val pageId = UUID.randomUUID().toString()
        folder.mkdirs()
        file(pageId).outputStream().use { image.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return pageId
    }

    fun getPreviewImageURI(pageId: String, type: PageFileType): Uri = Uri.fromFile(file(pageId))

    internal fun file(pageId: String) = File(folder, "$pageId.jpg")
}
