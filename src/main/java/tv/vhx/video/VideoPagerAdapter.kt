/*
 * Feeds ViewPager2 one full-size page per VideoDetailTab, choosing the page view by the tab's
 * subclass and binding the tab's state into it. Views are created by view type, so a recycled page
 * of the same type is reused and only its state is replaced.
 */
package tv.vhx.video

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.comment.CommentsView

/**
 * The pages of the video details, one per tab; a page keeps its view and takes each new state.
 */
class VideoPagerAdapter : RecyclerView.Adapter<VideoPagerAdapter.TabHolder>() {

    /**
     * Assigning this list does not notify the adapter; the caller must do that before the pages
     * change.
     */
    var detailTabs: List<VideoDetailTab> = emptyList()

    class TabHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun getItemCount() = detailTabs.size

    override fun getItemViewType(position: Int) = when (detailTabs[position]) {
        is VideoDetailTab.PlaybackSettingsTab -> PLAYBACK_SETTINGS
        is VideoDetailTab.CommentsTab -> COMMENTS
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TabHolder {
        // Any type other than PLAYBACK_SETTINGS builds a comments page, which matches the two
        // values getItemViewType returns.
        val page = if (viewType == PLAYBACK_SETTINGS) PlaybackSettingsView(parent.context) else CommentsView(parent.context)
        page.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return TabHolder(page)
    }

    override fun onBindViewHolder(holder: TabHolder, position: Int) {
        when (val tab = detailTabs[position]) {
            is VideoDetailTab.PlaybackSettingsTab -> (holder.itemView as PlaybackSettingsView).state = tab.state
            is VideoDetailTab.CommentsTab -> (holder.itemView as CommentsView).state = tab.state
        }
    }

    private companion object {
        const val PLAYBACK_SETTINGS = 0
        const val COMMENTS = 1
    }
}
