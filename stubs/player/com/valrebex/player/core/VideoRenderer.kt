// Stand-in for the video renderer: the decoder that would draw the stream into the player's view
// cannot be had here. This one decodes and draws nothing. It fetches the stream URL with OkHttp (or
// reads a downloaded file) and takes the duration from the HLS media playlist, the sum of its
// #EXTINF entries; it decrypts nothing, so a playlist with a SAMPLE-AES (DRM) #EXT-X-KEY fails with
// a MediaCodec.CryptoException as its cause. A selected text track's file is fetched the same way and
// not drawn. It then runs a playback clock on the main looper: while playing, the position
// advances with SystemClock.uptimeMillis; pause and seek are honoured, progress is reported about
// once a second, and reaching the end reports finished.
package com.valrebex.player.core

import android.media.MediaCodec
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException

internal class VideoRenderer(private val listener: Listener) {

    interface Listener {
        fun onRendererProgress(positionMs: Long)
        fun onRendererFinished()
    }

    private val handler = Handler(Looper.getMainLooper())
    var durationMs = 0L
        private set

    // The position at baseUptimeMs; while playing the clock runs on from there.
    private var basePositionMs = 0L
    private var baseUptimeMs = 0L

    var isPlaying = false
        private set

    val positionMs: Long
        get() = if (isPlaying) {
            minOf(durationMs, basePositionMs + SystemClock.uptimeMillis() - baseUptimeMs)
        } else {
            basePositionMs
        }

    private val tick = object : Runnable {
        override fun run() {
            val position = positionMs
            if (position >= durationMs) {
                basePositionMs = durationMs
                isPlaying = false
                listener.onRendererFinished()
                return
            }
            listener.onRendererProgress(position)
            handler.postDelayed(this, minOf(PROGRESS_INTERVAL_MS, durationMs - position))
        }
    }

    /**
     * Fetches the media playlist at [url] and returns its duration in milliseconds. This blocks.
     */
    fun prepare(url: String): Long {
        val playlist = if (url.startsWith("http")) {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code} for $url")
                response.body!!.string()
            }
        } else {
            File(Uri.parse(url).path!!).readText()
        }
        if (playlist.lineSequence().any { it.startsWith("#EXT-X-KEY:") && "METHOD=SAMPLE-AES" in it }) {
            throw IllegalStateException("Cannot decrypt $url", MediaCodec.CryptoException(MediaCodec.CryptoException.ERROR_NO_KEY, "No key to decrypt $url"))
        }
        // Only #EXTINF lines count here, so a master playlist has none and fails as having no
        // segments, where an HLS player would choose one of its variants instead.
        val seconds = playlist.lineSequence().mapNotNull { EXTINF.find(it)?.groupValues?.get(1)?.toDouble() }.sum()
        if (seconds <= 0) throw IOException("No media segments in $url")
        return (seconds * 1000).toLong()
    }

    /** Fetches the file at [url] of a text track, as [prepare] does its playlist. This blocks. */
    fun loadTextTrack(url: String) {
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} for $url")
        }
    }

    /**
     * Starts playing a prepared stream of [durationMs] from [positionMs]. Main thread only, as are
     * the other commands.
     */
    fun start(durationMs: Long, positionMs: Long) {
        release()
        this.durationMs = durationMs
        basePositionMs = positionMs.coerceIn(0, durationMs)
        play()
    }

    /** Returns whether playback was resumed: false when already playing or nothing is loaded. */
    fun play(): Boolean {
        if (isPlaying || durationMs == 0L) return false
        baseUptimeMs = SystemClock.uptimeMillis()
        isPlaying = true
        handler.post(tick)
        return true
    }

    /** Returns whether playback was paused: false when it was not playing. */
    fun pause(): Boolean {
        if (!isPlaying) return false
        basePositionMs = positionMs
        isPlaying = false
        handler.removeCallbacks(tick)
        return true
    }

    fun seekTo(positionMs: Long) {
        basePositionMs = positionMs.coerceIn(0, durationMs)
        baseUptimeMs = SystemClock.uptimeMillis()
        if (isPlaying) {
            handler.removeCallbacks(tick)
            handler.post(tick)
        }
    }

    fun release() {
        handler.removeCallbacks(tick)
        isPlaying = false
        durationMs = 0
        basePositionMs = 0
    }

    private companion object {
        const val PROGRESS_INTERVAL_MS = 1000L
        val EXTINF = Regex("""^#EXTINF:([0-9.]+)""")
        val client = OkHttpClient()
    }
}
