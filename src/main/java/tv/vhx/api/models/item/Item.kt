package tv.vhx.api.models.item

import androidx.core.text.HtmlCompat
import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.live.LiveEventVideo

fun Item.getListThumbnailOrBlank(): String = thumbnails?.get("list").orEmpty()

fun Item.getDescriptionHtml(): CharSequence = HtmlCompat.fromHtml(description.orEmpty(), HtmlCompat.FROM_HTML_MODE_COMPACT)

/**
 * The item a screen is about: the live event for its latest video, else the item itself.
 */
fun Item.extractRealItem(): Item = (this as? LiveEventVideo)?.takeIf { it.isLatestVideo }?.liveEvent ?: this
