/*
 * A scrolling column of the item details view above the playlist view, driven by one State value
 * that the setter splits between the two children.
 */
package tv.vhx.video

import android.content.Context
import android.widget.LinearLayout
import androidx.core.widget.NestedScrollView
import tv.vhx.ui.item.ItemDetailsView
import tv.vhx.ui.item.playlist.PlaylistAdapter
import tv.vhx.ui.item.playlist.PlaylistView

/**
 * The first tab of the video details: the video's details, then the videos up next.
 */
class PlaybackSettingsView(context: Context) : NestedScrollView(context) {

    /**
     * The defaults give an empty state whose up-next list ignores item actions.
     */
    data class State(
        val detailsViewState: ItemDetailsView.State = ItemDetailsView.State(),
        val upNextListState: PlaylistView.State = PlaylistView.State(onItemAction = {}, adapter = PlaylistAdapter())
    )

    private val detailsView = ItemDetailsView(context)
    private val playlistView = PlaylistView(context)

    /**
     * Each assignment pushes both parts to the child views, even when only one part changed.
     */
    var state = State()
        set(value) {
            field = value
            detailsView.state = value.detailsViewState
            playlistView.state = value.upNextListState
        }

    init {
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(detailsView)
            addView(playlistView)
        })
    }
}
