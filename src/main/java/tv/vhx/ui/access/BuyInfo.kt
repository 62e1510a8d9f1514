package tv.vhx.ui.access

import android.os.Parcel
import android.os.Parcelable

/**
 * What a purchase request asks to buy: the store's SKU and the product it unlocks.
 */
data class BuyInfo(val sku: String, val productId: Long) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Written in this order and read back in the same order by createFromParcel.
        parcel.writeString(sku)
        parcel.writeLong(productId)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<BuyInfo> {
        /**
         * A null SKU reads back as an empty string.
         */
        override fun createFromParcel(parcel: Parcel) = BuyInfo(parcel.readString().orEmpty(), parcel.readLong())

        override fun newArray(size: Int) = arrayOfNulls<BuyInfo>(size)
    }
}
