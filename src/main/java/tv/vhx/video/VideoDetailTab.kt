package tv.vhx.video

import androidx.annotation.StringRes
import tv.vhx.R
import tv.vhx.comment.CommentsView

/**
 * A tab of the video details: the details with the videos up next, and the comments.
 */
sealed class VideoDetailTab(@StringRes val title: Int) {
    /**
     * The title labels the tab, and the subclass chooses which page VideoPagerAdapter builds.
     */
    class PlaybackSettingsTab(val state: PlaybackSettingsView.State) : VideoDetailTab(R.string.item_details_tabs_details_text)
    class CommentsTab(val state: CommentsView.State) : VideoDetailTab(R.string.item_details_tabs_comments_text)
}
