/*
 * Shows a title, an optional icon button and a vertical list that does not scroll on its own,
 * backed by the adapter in its state. Each non-null state sets the title, shows the button only
 * when the state has one, and hands the state's item callback to the adapter.
 */
package tv.vhx.ui.item.playlist

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.annotation.AttrRes
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import tv.vhx.collection.VHXListItemHolder.ListItemAction
import tv.vhx.databinding.PlaylistViewBinding
import tv.vhx.util.ui.theme.ThemeManager

/**
 * A titled list of videos, such as those up next, with an optional button beside the title.
 */
class PlaylistView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    data class State(
        val onItemAction: (ListItemAction) -> Unit,
        val adapter: PlaylistAdapter,
        val headerTitle: String = "",
        val actionButtonState: ActionButtonState? = null
    ) {
        /** [icon] is a theme attribute naming the button's drawable. */
        class ActionButtonState(@AttrRes val icon: Int, val onClick: () -> Unit)
    }

    private val binding: PlaylistViewBinding

    var state: State? = null
        set(value) {
            // A null assignment is ignored, so both the field and the display keep the previous
            // state.
            field = value ?: return
            binding.playlistTitleText.text = value.headerTitle
            binding.playlistItemsAction.isVisible = value.actionButtonState != null
            value.actionButtonState?.let { button ->
                binding.playlistItemsAction.setImageResource(ThemeManager.getAttributeDrawable(context, button.icon))
                binding.playlistItemsAction.setOnClickListener { button.onClick() }
            }
            value.adapter.onItemAction = value.onItemAction
            // The adapter is attached only when it is a different instance, so assigning a state
            // with the same adapter does not reset the list.
            if (binding.playlistRecyclerView.adapter !== value.adapter) binding.playlistRecyclerView.adapter = value.adapter
        }

    init {
        orientation = VERTICAL
        binding = PlaylistViewBinding.inflate(LayoutInflater.from(context), this)
        binding.playlistRecyclerView.layoutManager = LinearLayoutManager(context)
        binding.playlistRecyclerView.isNestedScrollingEnabled = false
    }
}
