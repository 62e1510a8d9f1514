/*
 * Runs the app's shared player under Robolectric against the stub API. A dynamic proxy records
 * each listener callback. The test drives playback by advancing the main looper's clock, checking
 * the reported position after play, pause, seek and the end. It then waits for the six analytics
 * events of that session to reach the stub's collector.
 */
package com.valrebex.player.core

import android.os.Looper
import com.valrebex.player.ott.models.video.Duration
import com.valrebex.player.ott.models.video.OttStreamProvider
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.vhx.VHXApplication
import tv.vhx.startStubApi
import tv.vhx.waitUntil

@RunWith(RobolectricTestRunner::class)
class VimeoVideoPlayerTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own server, stopped in
     * stop.
     */
    private val stub = startStubApi()

    @After
    fun stop() = stub.stop()

    @Test
    fun theAppsPlayerPlaysTheStreamOfTheApiAndReportsEachEvent() {
        val player = VHXApplication.player
        val events = mutableListOf<String>()
        // The proxy records every callback's name. hashCode and equals answer by identity, so the
        // player can keep and compare the listener.
        player.addVideoPlayerListener(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(VimeoVideoPlayerListener::class.java)) { proxy, method, args ->
            when (method.name) {
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> proxy === args[0]
                else -> null.also { events += method.name }
            }
        } as VimeoVideoPlayerListener)

        // Playback starts at 1000 ms.
        player.loadVideo(PlaybackInfo.Builder(OttStreamProvider(100), null).setVideoId(100).setInitialTime(1000).build())
        val looper = shadowOf(Looper.getMainLooper())
        waitUntil { looper.idle(); "onVideoPlayerStarted" in events }
        assertEquals(listOf("onLoadingVideo", "onVideoLoaded", "onVideoPlayerStarted"), events.take(3))
        // The stand-in server's playlist for video 100 adds up to its 30 seconds.
        assertEquals(Duration(30), player.duration)

        looper.idleFor(2, SECONDS)
        // Two seconds of looper time from the 1000 ms start gives 3000.
        assertEquals(3000, player.currentPosition)
        assertTrue("onVideoPlayerProgress" in events)
        player.pause()
        looper.idleFor(2, SECONDS)
        // While paused, further looper time leaves the position at 3000.
        assertEquals(3000, player.currentPosition)
        player.seekTo(28_000)
        assertEquals(28_000, player.currentPosition)
        player.play()
        looper.idleFor(5, SECONDS)
        // From 28_000, five more seconds would pass 33_000, but playback stops at the 30 s end.
        assertEquals(30_000, player.currentPosition)
        assertFalse(player.isPlaying)
        assertEquals("onVideoPlayerFinished", events.last())

        // Each player event reaches the API's collector through the app's analytics.
        waitUntil { stub.events.size == 6 }
        // Sorted so that the order of arrival does not matter; the two plays are the start and the
        // resume.
        assertEquals(listOf("finish", "load", "pause", "play", "play", "seek"), stub.events.map { it["action"].asString }.sorted())
        // The pause is reported in whole seconds: 3000 ms becomes 3.
        assertEquals(3L, stub.events.first { it["action"].asString == "pause" }["current_time"].asLong)
    }
}
