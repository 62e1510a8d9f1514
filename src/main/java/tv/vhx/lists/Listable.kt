package tv.vhx.lists

import tv.vhx.ui.item.ItemContext

/**
 * A row of a list page: an item, or the one row telling that the list is empty.
 */
sealed class Listable {
    /**
     * Stands alone in place of the entries when a list has none.
     */
    class Entry(val itemContext: ItemContext<com.valrebex.player.ott.models.Item>) : Listable()

    object EmptyState : Listable()
}
