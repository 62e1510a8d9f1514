package com.valrebex.player.ott.models.video

import com.google.gson.annotations.SerializedName

/**
 * One file of a video as the OTT API lists it, e.g. method "hls", quality "adaptive".
 */
data class OttVideoFile(
    @SerializedName("method")
    val method: String?,
    @SerializedName("quality")
    val quality: String?,
    @SerializedName("url")
    val url: String?
)
