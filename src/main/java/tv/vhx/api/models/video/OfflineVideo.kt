package tv.vhx.api.models.video

import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.ott.models.video.OttStreamProvider
import com.valrebex.player.ott.models.video.OttVideo

/**
 * A video kept for offline viewing: the video, the state of its download, its file and the DRM
 * vendor of the file (null when it has none).
 */
class OfflineVideo(val video: Video, val state: String, val path: String?, val drm: String?) : OttVideo by video {
    val isCompleted: Boolean get() = state == "completed"
    val hasDrm: Boolean get() = drm != null

    /** Plays the downloaded file; the stream stays the way to check access. */
    val playbackInfoBuilder: PlaybackInfo.Builder
        get() = PlaybackInfo.Builder(OttStreamProvider(id), path).setVideoId(id).setVideoTitle(title.orEmpty())
}

val OfflineVideo.isFromCastlabs: Boolean get() = drm == "castlabs"
