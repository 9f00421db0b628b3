/*
 * Carries a discount offer tied to a product and its parent. It can be passed between Android
 * components as a Parcelable and sorted by priority, highest first. The Parcel constructor reads
 * the fields in exactly the order writeToParcel writes them, and CREATOR exposes the factory the
 * framework uses to rebuild instances.
 */
package com.android.billing.compat.notice.mode

import android.os.Parcel
import android.os.Parcelable

class DiscountProduct(
    var productId: String,
    val parentId: String,
    var discountTitle: String,
    var discountDescript: String,
    private val priority: Int,
    val duration: Long
) : Parcelable, Comparable<DiscountProduct> {
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readLong()
    )

    override fun compareTo(other: DiscountProduct):Int {
        return compareByPriority(other)
    }

    fun compareByPriority(other: DiscountProduct): Int {
        // Higher priority sorts first: with this=5 and other=2 the result is 2-5=-3, so this comes
        // before other.
        return other.priority - this.priority
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(productId)
        parcel.writeString(parentId)
        parcel.writeString(discountTitle)
        parcel.writeString(discountDescript)
        parcel.writeInt(priority)
        parcel.writeLong(duration)
    }

    override fun describeContents(): Int {
        return 0
    }

    class DiscountProductCreator : Parcelable.Creator<DiscountProduct> {
        override fun createFromParcel(parcel: Parcel) = DiscountProduct(parcel)

        override fun newArray(size: Int): Array<DiscountProduct?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR = DiscountProductCreator()
    }
}
