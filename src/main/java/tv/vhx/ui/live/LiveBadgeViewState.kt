/*
 * Maps a live status to a badge. Started shows as live, while ended and disconnected show as
 * offline. Every other status shows as upcoming, with the scheduled date and time only for
 * featured cells that have a schedule date, and a generic upcoming text otherwise.
 */
package tv.vhx.ui.live

import com.valrebex.player.ott.models.video.LiveStatus
import java.text.DateFormat
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.live.LiveInfo

/**
 * Live now, ended, or upcoming; a featured cell tells the upcoming event's date.
 */
fun LiveInfo.toLiveBadgeViewState(isFeatured: Boolean): LiveBadgeView.State = when (status) {
    LiveStatus.STARTED -> LiveBadgeView.State.Live(VHXApplication.getString(R.string.browse_live_now_text))
    LiveStatus.ENDED -> LiveBadgeView.State.Offline(VHXApplication.getString(R.string.video_player_live_event_ended_text))
    LiveStatus.DISCONNECTED -> LiveBadgeView.State.Offline(VHXApplication.getString(R.string.browse_live_now_text))
    else -> LiveBadgeView.State.Upcoming(
        scheduleDate?.takeIf { isFeatured }?.let { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(it) }
            ?: VHXApplication.getString(R.string.browse_upcoming_text)
    )
}
