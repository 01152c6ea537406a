/*
 * Stand-in for the Scanbot SDK's Page (licensed SDK, not served): a stored page. The first
 * parameter is the page id that PageFileStorage.add answers; callers name it uri.
 */
package io.scanbot.sdk.persistence

import android.graphics.PointF
import android.os.Parcel
import android.os.Parcelable
import io.scanbot.sdk.core.contourdetector.DetectionResult
import io.scanbot.sdk.process.ImageFilterType

class Page(
    uri: String,
    val polygon: List<PointF>,
    val detectionResult: DetectionResult,
    val filter: ImageFilterType,
) : Parcelable {

    val pageId = uri

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(pageId)
        dest.writeTypedList(polygon)
        dest.writeString(detectionResult.name)
        dest.writeString(filter.name)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Page> {
            override fun createFromParcel(source: Parcel) = Page(
                source.readString()!!,
                source.createTypedArrayList(PointF.CREATOR)!!,
                DetectionResult.valueOf(source.readString()!!),
                ImageFilterType.valueOf(source.readString()!!),
            )

            override fun newArray(size: Int) = arrayOfNulls<Page>(size)
        }
    }
}
