/*
 * Stand-in for the Scanbot SDK's PDFRenderer (licensed SDK, not served): writes a PDF with one
 * A4 page per stored page, its JPEG fitted in and embedded as it is. Null when a page's image
 * can't be read.
 */
package io.scanbot.sdk.process

import android.content.Context
import android.graphics.BitmapFactory
import io.scanbot.sdk.persistence.Page
import io.scanbot.sdk.persistence.PageFileStorage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.UUID

class PDFRenderer internal constructor(private val context: Context) {

    /**
     * The pageSize argument is ignored in this stub, so every page comes out A4 with the image
     * fitted inside a fixed margin, unlike the Scanbot SDK, which lays pages out by the size it is
     * given.
     */
    fun renderDocumentFromPages(pages: List<Page>, pageSize: PDFPageSize): File? {
        if (pages.isEmpty()) return null
        val storage = PageFileStorage(context)
        val out = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun obj(dictionary: String, stream: ByteArray? = null) {
            offsets.add(out.size())
            out.write("${offsets.size} 0 obj\n$dictionary\n".toByteArray())
            if (stream != null) {
                out.write("stream\n".toByteArray())
                out.write(stream)
                out.write("\nendstream\n".toByteArray())
            }
            out.write("endobj\n".toByteArray())
        }
        try {
            out.write("%PDF-1.4\n".toByteArray())
            obj("<</Type/Catalog/Pages 2 0 R>>")
            obj("<</Type/Pages/Kids[${pages.indices.joinToString(" ") { "${3 + 3 * it} 0 R" }}]/Count ${pages.size}>>")
            for ((i, page) in pages.withIndex()) {
                val jpeg = storage.file(page.pageId).readBytes()
                val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, size)
                if (size.outWidth <= 0 || size.outHeight <= 0) return null
                val scale = minOf((A4_WIDTH - 2 * MARGIN) / size.outWidth, (A4_HEIGHT - 2 * MARGIN) / size.outHeight)
                val width = size.outWidth * scale
                val height = size.outHeight * scale
                val draw = String.format(Locale.ROOT, "q %.2f 0 0 %.2f %.2f %.2f cm /Im Do Q",
                    width, height, (A4_WIDTH - width) / 2, (A4_HEIGHT - height) / 2).toByteArray()
                obj("<</Type/Page/Parent 2 0 R/MediaBox[0 0 $A4_WIDTH $A4_HEIGHT]/Resources<</XObject<</Im ${4 + 3 * i} 0 R>>>>/Contents ${5 + 3 * i} 0 R>>")
                obj("<</Type/XObject/Subtype/Image/Width ${size.outWidth}/Height ${size.outHeight}/ColorSpace/DeviceRGB/BitsPerComponent 8/Filter/DCTDecode/Length ${jpeg.size}>>", jpeg)
                obj("<</Length ${draw.size}>>", draw)
            }
            val xref = out.size()
            out.write(("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n" +
                offsets.joinToString("") { String.format(Locale.ROOT, "%010d 00000 n \n", it) } +
                "trailer\n<</Size ${offsets.size + 1}/Root 1 0 R>>\nstartxref\n$xref\n%%EOF\n").toByteArray())
            val file = File(context.filesDir, "scanbot/documents/${UUID.randomUUID()}.pdf")
            file.parentFile!!.mkdirs()
            file.writeBytes(out.toByteArray())
            return file
        } catch (e: IOException) {
            return null
        }
    }

    private companion object {
        const val A4_WIDTH = 595f
        const val A4_HEIGHT = 842f
        const val MARGIN = 24f
    }
}
