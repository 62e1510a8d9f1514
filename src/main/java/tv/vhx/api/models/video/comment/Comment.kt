/*
 * Models a comment from the API's JSON and makes it Parcelable by hand. writeToParcel writes the
 * five fields in a fixed order, and createFromParcel reads them back in that same order.
 */
package tv.vhx.api.models.video.comment

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * A comment on a video, or a reply to one; the server says whether the signed-in user wrote it.
 */
data class Comment(
    @SerializedName("id") val id: Long,
    @SerializedName("content") val content: String,
    @SerializedName("author") val author: String?,
    @SerializedName("current_user_is_owner") val currentUserIsOwner: Boolean = false,
    @SerializedName("replies_count") val repliesCount: Int = 0
) : Parcelable {
    override fun describeContents() = 0

    /**
     * The order of writes must match the reads in createFromParcel. Changing one side alone shifts
     * every later field.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(content)
        dest.writeString(author)
        // The Boolean travels as an Int, with 1 for true.
        dest.writeInt(if (currentUserIsOwner) 1 else 0)
        dest.writeInt(repliesCount)
    }

    /**
     * Android finds the creator through this companion, which is named CREATOR.
     */
    companion object CREATOR : Parcelable.Creator<Comment> {
        /**
         * A null content becomes an empty string, because content is not nullable.
         */
        override fun createFromParcel(source: Parcel) =
            Comment(source.readLong(), source.readString().orEmpty(), source.readString(), source.readInt() == 1, source.readInt())

        override fun newArray(size: Int) = arrayOfNulls<Comment>(size)
    }
}
