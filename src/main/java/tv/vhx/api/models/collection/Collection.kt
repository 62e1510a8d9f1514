package tv.vhx.api.models.collection

import com.google.gson.annotations.SerializedName

data class Collection(
    @SerializedName("id") val id: Long,
    @SerializedName("name") val name: String?
)
