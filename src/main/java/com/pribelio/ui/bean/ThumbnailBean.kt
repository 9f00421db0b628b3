/*
 * Holds one media item and travels between screens as a Parcelable. The parcel constructor reads
 * the fields in exactly the order writeToParcel writes them, so the two must change together.
 */
package com.pribelio.ui.bean

import android.graphics.Bitmap
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import com.pribelio.utils.MediaTypeChecker

/** A picked image or video: where it is, its media type (MediaTypeChecker's codes) and length. */
class ThumbnailBean() : Parcelable {
    var uri: Uri? = null
    var path: String? = null
    var date: Long = 0
    var degree: Int = 0
    var type: Int = MediaTypeChecker.EffectType.IMAGE
    var duration: Long = 0
    var selected = false
    /**
     * Not parceled, so a copy made from a parcel has no bitmap.
     */
    var bitmap: Bitmap? = null
    /**
     * Falls back to path when unset. writeToParcel therefore stores path in this slot, and the
     * copy comes back with thumbnailPath set explicitly.
     */
    var thumbnailPath: String? = null
        get() = field ?: path

    /**
     * mediaType and checked write through to type and selected, so setting one changes the other.
     */
    var mediaType: Int
        get() = type
        set(value) { type = value }

    var checked: Boolean
        get() = selected
        set(value) { selected = value }

    /** The layer of the clip made from this item. */
    val layer: Int get() = type

    private constructor(parcel: Parcel) : this() {
        uri = parcel.readParcelable(Uri::class.java.classLoader)
        path = parcel.readString()
        date = parcel.readLong()
        degree = parcel.readInt()
        type = parcel.readInt()
        duration = parcel.readLong()
        // selected travels as 1 or 0.
        selected = parcel.readInt() == 1
        thumbnailPath = parcel.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(uri, flags)
        dest.writeString(path)
        dest.writeLong(date)
        dest.writeInt(degree)
        dest.writeInt(type)
        dest.writeLong(duration)
        dest.writeInt(if (selected) 1 else 0)
        dest.writeString(thumbnailPath)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<ThumbnailBean> {
        override fun createFromParcel(parcel: Parcel) = ThumbnailBean(parcel)
        override fun newArray(size: Int) = arrayOfNulls<ThumbnailBean>(size)
    }
}
