/*
 * Fills one browse row with one cell per item, using the row's layout, plus a See More cell after
 * them when a target for it is set. Positions past the items take SeeMoreRowViewType's ordinal as
 * their view type. Both kinds of cell are built by BrowseRowItemViewHolder and send their actions
 * to onAction.
 */
package tv.vhx.browse

import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.Item
import tv.vhx.R
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.extension.inflate
import tv.vhx.ui.item.ItemContext

/**
 * The cells of one browse row, with a See More cell at the end when the row holds more items than
 * it shows.
 */
class BrowseRowItemsAdapter(
    private val rowViewType: RowViewType,
    private val itemWidth: Int,
    private val onAction: (BrowseAction) -> Unit
) : RecyclerView.Adapter<BrowseRowItemViewHolder>() {

    enum class RowViewType(val thumbnailType: ThumbnailType, @LayoutRes val layout: Int) {
        FeaturedRowViewType(ThumbnailType.LIST, R.layout.browse_cell_featured),
        DefaultRowViewType(ThumbnailType.LIST, R.layout.browse_cell),
        SquareRowViewType(ThumbnailType.SQUARE, R.layout.browse_cell),
        VerticalRowViewType(ThumbnailType.VERTICAL, R.layout.browse_cell),
        SeeMoreRowViewType(ThumbnailType.LIST, R.layout.browse_cell_see_more);

        companion object {
            val seeMoreRowViewTypes = listOf(SeeMoreRowViewType.ordinal)

            /**
             * Unknown or null names give DefaultRowViewType. SeeMoreRowViewType is never returned
             * here, since it marks only the extra cell.
             */
            fun from(type: String?): RowViewType = when (type) {
                "featured" -> FeaturedRowViewType
                "square" -> SquareRowViewType
                "vertical" -> VerticalRowViewType
                else -> DefaultRowViewType
            }
        }
    }

    private var items: List<ItemContext<Item>> = emptyList()
    private var seeMore: ItemContext<Item>? = null

    /**
     * The row's items; seeMore, when given, is what the See More cell opens.
     */
    fun setItems(items: List<ItemContext<Item>>, seeMore: ItemContext<Item>?) {
        this.items = items
        this.seeMore = seeMore
        notifyDataSetChanged()
    }

    /**
     * For example, 10 items and a See More target give 11 cells, with See More at position 10.
     */
    override fun getItemCount(): Int = items.size + if (seeMore != null) 1 else 0

    override fun getItemViewType(position: Int): Int =
        if (position >= items.size) RowViewType.SeeMoreRowViewType.ordinal else rowViewType.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BrowseRowItemViewHolder {
        val type = RowViewType.values()[viewType]
        return BrowseRowItemViewHolder(parent.inflate(type.layout), itemWidth, type, onAction)
    }

    override fun onBindViewHolder(holder: BrowseRowItemViewHolder, position: Int) {
        // getOrNull gives null past the items, so the position after them binds seeMore.
        holder.bind(items.getOrNull(position) ?: seeMore)
    }

    /**
     * Each holder is cleared as it leaves the screen, before it can be bound to another position.
     */
    override fun onViewRecycled(holder: BrowseRowItemViewHolder) {
        holder.clear()
    }
}
