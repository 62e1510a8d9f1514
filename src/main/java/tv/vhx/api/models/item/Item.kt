package tv.vhx.api.models.item

import com.valrebex.player.ott.models.Item

fun Item.getListThumbnailOrBlank(): String = thumbnails?.get("list").orEmpty()
