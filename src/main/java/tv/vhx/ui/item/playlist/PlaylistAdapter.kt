/*
 * Pages videos into list item holders that use the phone collection layout. Rows are matched by
 * video id and refreshed when the videos are not equal.
 */
package tv.vhx.ui.item.playlist

import android.view.ViewGroup
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.R
import tv.vhx.collection.VHXListItemHolder
import tv.vhx.ui.item.ItemContext

/**
 * The videos of a playlist, page by page; a tap on one goes to [onItemAction].
 */
class PlaylistAdapter : PagingDataAdapter<OttVideo, VHXListItemHolder>(DIFF) {

    var onItemAction: ((VHXListItemHolder.ListItemAction) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VHXListItemHolder.create(parent, R.layout.phone_collection_item_layout)

    override fun onBindViewHolder(holder: VHXListItemHolder, position: Int) {
        // This is null while the row is a placeholder that has not loaded yet, and such a row is
        // left unbound.
        val video = getItem(position) ?: return
        holder.onItemActionCallback = { onItemAction?.invoke(it) }
        // The flag is true only for the final row, for example position 9 of 10.
        holder.bind(ItemContext(video), position == itemCount - 1)
    }

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<OttVideo>() {
            override fun areItemsTheSame(oldItem: OttVideo, newItem: OttVideo) = oldItem.id == newItem.id
            override fun areContentsTheSame(oldItem: OttVideo, newItem: OttVideo) = oldItem == newItem
        }
    }
}
