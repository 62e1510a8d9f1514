package tv.vhx.api.models.item

import androidx.core.text.HtmlCompat
import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.controllers.access.AccessController
import tv.vhx.ui.item.ItemContext
import tv.vhx.api.models.live.LiveEventVideo

/**
 * A missing thumbnail gives "", never null.
 */
fun Item.getListThumbnailOrBlank(): String = thumbnails?.get("list").orEmpty()

fun Item.getSquareThumbnailOrBlank(): String = thumbnails?.get("square").orEmpty()

fun Item.getVerticalThumbnailOrBlank(): String = thumbnails?.get("vertical").orEmpty()

/**
 * Unlike the others, null when missing or blank.
 */
fun Item.getFullTakeoverThumbnail(): String? = thumbnails?.get("full_takeover")?.takeIf { it.isNotBlank() }

/**
 * The HTML is reduced to its text and trimmed; null without a description.
 */
fun Item.getDescriptionPlainText(): CharSequence? =
    description?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_COMPACT).toString().trim() }

/**
 * A product stays locked until it is bought or rented.
 */
fun ItemContext<out Item>.isLocked(): Boolean = (item as? OTTProduct)?.let { !AccessController.isProductUnlocked(it.id) } ?: false


/**
 * A missing description gives empty text.
 */
fun Item.getDescriptionHtml(): CharSequence = HtmlCompat.fromHtml(description.orEmpty(), HtmlCompat.FROM_HTML_MODE_COMPACT)

/**
 * The item a screen is about: the live event for its latest video, else the item itself.
 */
fun Item.extractRealItem(): Item = (this as? LiveEventVideo)?.takeIf { it.isLatestVideo }?.liveEvent ?: this
