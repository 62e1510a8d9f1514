/*
 * Gson-mapped series metadata item holding an optional numeric id and name.
 */
package com.valrebex.player.ott.models.video.metadata

import com.google.gson.annotations.SerializedName

data class Series(
    @SerializedName("id")
    val id: Long?,
    @SerializedName("name")
    val name: String?
) : MetadataItem
