/*
 * Binds one item to a list row with its thumbnail, its title and a divider that is hidden on the
 * last row. A tap is reported to onItemActionCallback as Selected.
 */
package tv.vhx.collection

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.Item
import tv.vhx.R
import tv.vhx.api.models.item.getListThumbnailOrBlank
import tv.vhx.extension.inflate
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.imaging.loadImage

/**
 * A video or collection cell of a list: thumbnail and title; a tap selects the item.
 */
open class VHXListItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    sealed class ListItemAction {
        class Selected(val itemContext: ItemContext<out Item>) : ListItemAction()
        class OptionsSelected(val itemContext: ItemContext<out Item>) : ListItemAction()
    }

    /**
     * Set by the owner after the holder is created. While it is null, taps do nothing.
     */
    var onItemActionCallback: ((ListItemAction) -> Unit)? = null

    private val thumbnail: ImageView = itemView.findViewById(R.id.list_item_thumbnail)
    private val title: TextView = itemView.findViewById(R.id.list_item_title)
    private val divider: View = itemView.findViewById(R.id.list_item_divider)

    /**
     * Each bind replaces the click listener, so a recycled holder reports the item it now shows.
     */
    fun bind(itemContext: ItemContext<Item>, isLast: Boolean) {
        thumbnail.loadImage(itemContext.item.getListThumbnailOrBlank())
        title.text = itemContext.item.title
        divider.visibility = if (isLast) View.GONE else View.VISIBLE
        itemView.setOnClickListener { onItemActionCallback?.invoke(ListItemAction.Selected(itemContext)) }
    }

    companion object {
        /**
         * viewType here is a layout resource id, not an adapter view type.
         */
        fun create(parent: ViewGroup, @LayoutRes viewType: Int) = VHXListItemHolder(parent.inflate(viewType))
    }
}
