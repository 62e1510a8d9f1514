package tv.vhx.ui.item

import com.valrebex.player.ott.models.Item

/**
 * An item with what it was opened from.
 */
data class ItemContext<out T : Item>(val item: T, val parent: ContextParent? = null)
