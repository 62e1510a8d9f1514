package tv.vhx.ui.item.header

import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.live.LiveEventVideo
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.header.ItemHeaderView.State.ItemReference

/**
 * The header of a video: a past video of a live event refers to the event; an episode to its
 * season, else to its series. The picture is the player's, so the header shows none.
 */
object ItemHeaderViewStateFactory {
    fun from(itemContext: ItemContext<OttVideo>, onAction: (ItemHeaderView.State.Action) -> Unit): ItemHeaderView.State {
        val video = itemContext.item
        val metadata = video.metadata
        val season = metadata?.season?.number
        val seasonCollectionId = video.canonicalCollectionId
        // Order matters: a past video of a live event refers to the event even if it has a season;
        // a series without an id gives no reference.
        val reference = when {
            video is LiveEventVideo && !video.isLatestVideo -> ItemReference.LiveEvent(video.liveEvent.id, video.liveEvent.title.orEmpty())
            // Needs both the season number and the canonical collection; the label is the season
            // suffix text formatted with the number.
            season != null && seasonCollectionId != null -> ItemReference.Season(
                seasonCollectionId, VHXApplication.getString(R.string.general_item_detail_season_number_suffix_text).format(season)
            )
            else -> metadata?.series?.let { series -> series.id?.let { ItemReference.Series(it, series.name.orEmpty()) } }
        }
        return ItemHeaderView.State(title = video.title.orEmpty(), reference = reference, showsOptions = true, onAction = onAction)
    }
}
