package tv.vhx.api.models

import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.Item

/**
 * A file that comes with a product beside its videos (a PDF, an album ...).
 */
data class ExtraFile(
    @SerializedName("id") override val id: Long,
    @SerializedName("title") override val title: String?,
    @SerializedName("description") override val description: String? = null,
    @SerializedName("thumbnails") override val thumbnails: Map<String, String>? = null
) : Item
