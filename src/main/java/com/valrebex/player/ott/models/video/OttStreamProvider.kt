package com.valrebex.player.ott.models.video

import com.valrebex.player.ott.api.OttClient

/**
 * Finds the stream of a video. Nothing is requested until [stream] is first read.
 */
class OttStreamProvider(private val videoId: Long) {

    /**
     * The video's HLS file. Reading it blocks on the OTT API, so it must happen off the main thread;
     * an HTTP error is thrown as Retrofit's HttpException, and a video without an HLS file throws
     * NoSuchElementException. A failed read is retried on the next one.
     */
    val stream: OttVideoFile by lazy {
        // lazy is synchronized, so reads from several threads wait for one request; only the first
        // "hls" file is kept.
        OttClient.getInstance().apiService.videoFiles(videoId).blockingGet().first { it.method == "hls" }
    }

    /**
     * Shared by every provider; OttVideoInfo reads it when building the playback info.
     */
    companion object {
        /** Plays streams in SD (at most 480 lines), as a retry when a device fails to decrypt HD. */
        var forceSdQuality: Boolean = false
    }
}
