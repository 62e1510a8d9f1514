package com.valrebex.player.core

import com.google.gson.Gson
import com.valrebex.player.ott.models.video.Duration
import com.valrebex.player.ott.models.video.OttStreamProvider

/**
 * What the player needs to play one video. [offlineFilePath] is a downloaded copy that is played
 * instead of the stream; [initialTime] is in milliseconds.
 */
data class PlaybackInfo(
    val streamProvider: OttStreamProvider,
    val offlineFilePath: String? = null,
    val videoId: Long = 0,
    val initialTime: Long = 0,
    val textTracks: List<TextTrack> = emptyList(),
    val videoTitle: String? = null,
    val videoDescription: String? = null,
    val videoDuration: Duration = Duration.UNKNOWN,
    val videoThumbnail: String? = null,
    val accentColor: String? = null,
    val isLive: Boolean = false,
    val isTrailer: Boolean = false,
    val extras: Map<String, Any?> = emptyMap(),
    /** Caps of the stream's variants; 0 is no cap. */
    val maxBitrate: Int = 0,
    val maxVideoHeight: Int = 0
) {
    /**
     * The custom data sent to the Cast receiver with the media, from which CastManager rebuilds this
     * info. Unset fields are left out, so they read back as their defaults and not as "null".
     */
    val castCustomMap: Map<String, Any?>
        get() = mapOf(
            "videoID" to videoId,
            "subtitles" to Gson().toJson(textTracks),
            "title" to videoTitle,
            "description" to videoDescription,
            "duration" to videoDuration.seconds,
            "img" to videoThumbnail,
            "color" to accentColor,
            "isLive" to isLive
        ).filterValues { it != null }

    /**
     * Each setter replaces info with a copy, so a PlaybackInfo returned by build() is not changed
     * by later setter calls.
     */
    class Builder(private var info: PlaybackInfo) {
        /**
         * Only the stream and offline path are set; every other field keeps its default until a
         * setter is called.
         */
        constructor(streamProvider: OttStreamProvider, offlineFilePath: String?) :
            this(PlaybackInfo(streamProvider, offlineFilePath))

        fun setSubtitles(textTracks: List<TextTrack>) = apply { info = info.copy(textTracks = textTracks) }
        fun setVideoId(videoId: Long) = apply { info = info.copy(videoId = videoId) }
        /**
         * In milliseconds, like PlaybackInfo.initialTime; OttVideoInfo converts the play state's
         * seconds before passing them here.
         */
        fun setInitialTime(initialTime: Long) = apply { info = info.copy(initialTime = initialTime) }
        fun setVideoTitle(title: String) = apply { info = info.copy(videoTitle = title) }
        fun setVideoDescription(description: String) = apply { info = info.copy(videoDescription = description) }
        fun setVideoDuration(duration: Duration) = apply { info = info.copy(videoDuration = duration) }
        fun setVideoThumbnail(thumbnail: String) = apply { info = info.copy(videoThumbnail = thumbnail) }
        fun setAccentColor(color: String) = apply { info = info.copy(accentColor = color) }
        fun setIsLive(isLive: Boolean) = apply { info = info.copy(isLive = isLive) }
        fun setIsTrailer(isTrailer: Boolean) = apply { info = info.copy(isTrailer = isTrailer) }
        fun setExtras(extras: Map<String, Any?>) = apply { info = info.copy(extras = extras) }
        /**
         * For both caps, 0 means no cap; OttVideoInfo sets a height of 480 when SD is forced.
         */
        fun setMaxBitrate(maxBitrate: Int) = apply { info = info.copy(maxBitrate = maxBitrate) }
        fun setMaxVideoHeight(maxVideoHeight: Int) = apply { info = info.copy(maxVideoHeight = maxVideoHeight) }

        /** Starts at [positionMs] instead of the play state's position. */
        fun startPosition(positionMs: Long) = setInitialTime(positionMs)

        /** Starts from the beginning when [startOver]. */
        fun startOver(startOver: Boolean) = apply { if (startOver) setInitialTime(0) }

        /**
         * Returns the current copy, and the builder can go on to build others from it.
         */
        fun build() = info
    }
}
