/*
 * Adapts a paged list of items and adds one trailing message row while stage is SEARCHING, or once
 * a loaded list is empty. Positions below the paged count are item rows bound to
 * VHXListItemHolder. The extra position is a TextView whose text follows the stage. setStage
 * redraws every row, and clear submits a null list, which also hides the no-results row.
 */
package tv.vhx.search

import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.Item
import tv.vhx.R
import tv.vhx.collection.VHXListItemHolder
import tv.vhx.collection.VHXListItemHolder.ListItemAction
import tv.vhx.ui.item.ItemContext

/**
 * One tab of results: the items, then a row that tells a search is running, or that it found
 * nothing. A tap selects an item; a long press asks for its options.
 */
@Suppress("DEPRECATION")
class SearchAdapter<T : Item>(private val listener: (ListItemAction) -> Unit) : PagedListAdapter<T, RecyclerView.ViewHolder>(diff()) {
    enum class Stage { SEARCHING, LOADED }

    private var stage = Stage.LOADED

    fun setStage(stage: Stage) {
        this.stage = stage
        notifyDataSetChanged()
    }

    fun clear() = submitList(null)

    /**
     * With no list submitted, currentList is null, so an idle, cleared adapter shows no message.
     * SEARCHING shows the message even when items are present.
     */
    private val messageRow get() = stage == Stage.SEARCHING || super.getItemCount() == 0 && currentList != null

    override fun getItemCount() = super.getItemCount() + if (messageRow) 1 else 0

    override fun getItemViewType(position: Int) = if (position < super.getItemCount()) ITEM else MESSAGE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == ITEM) VHXListItemHolder.create(parent, R.layout.phone_collection_item_layout).apply { onItemActionCallback = listener }
        else object : RecyclerView.ViewHolder(TextView(parent.context).apply { gravity = Gravity.CENTER; setPadding(32, 48, 32, 48) }) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is VHXListItemHolder) {
            val itemContext = ItemContext<Item>(getItem(position) ?: return)
            // The second argument is true only for the last item row, never for the message row.
            holder.bind(itemContext, position == super.getItemCount() - 1)
            holder.itemView.setOnLongClickListener { listener(ListItemAction.OptionsSelected(itemContext)); true }
        } else {
            (holder.itemView as TextView).setText(if (stage == Stage.SEARCHING) R.string.search_searching_text else R.string.search_no_results_text)
        }
    }

    private companion object {
        const val ITEM = 0
        const val MESSAGE = 1

        fun <T : Item> diff() = object : DiffUtil.ItemCallback<T>() {
            // Items match by class and id, so a video and a collection sharing an id stay distinct
            // rows.
            override fun areItemsTheSame(oldItem: T, newItem: T) = oldItem.javaClass == newItem.javaClass && oldItem.id == newItem.id
            override fun areContentsTheSame(oldItem: T, newItem: T) = oldItem == newItem
        }
    }
}
