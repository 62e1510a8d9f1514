package tv.vhx.ui.item

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

/**
 * What an item was opened from: its [id], and its [type] as the player's analytics name it. It is
 * parcelled as its serialized form.
 */
sealed class ContextParent : Serializable, Parcelable {
    abstract val id: Long
    abstract val type: String

    data class Collection(override val id: Long) : ContextParent() {
        override val type get() = "collection"
    }

    data class Product(override val id: Long) : ContextParent() {
        override val type get() = "product"
    }

    /**
     * A live event also keeps what it was itself opened from, if anything.
     */
    data class LiveEvent(override val id: Long, val parent: ContextParent?) : ContextParent() {
        override val type get() = "live_event"
    }

    override fun describeContents() = 0

    /**
     * The whole object, any parent chain included, goes through Java serialization, so every
     * subclass and its fields must stay Serializable.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeSerializable(this)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ContextParent> {
            override fun createFromParcel(source: Parcel) = source.readSerializable() as ContextParent
            override fun newArray(size: Int) = arrayOfNulls<ContextParent>(size)
        }
    }
}
