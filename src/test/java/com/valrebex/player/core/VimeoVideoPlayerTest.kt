package com.valrebex.player.core

import android.os.Looper
import android.widget.FrameLayout
import com.valrebex.player.ott.api.OttApiService
import com.valrebex.player.ott.api.OttClient
import com.valrebex.player.ott.models.video.Duration
import com.valrebex.player.ott.models.video.OttStreamProvider
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class VimeoVideoPlayerTest {

    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun playsTheStreamFromItsFilesAndPlaylistAndReportsEachEvent() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/videos/7/files" -> MockResponse().setBody(
                    """[{"method":"dash","quality":"adaptive","url":"${server.url("/streams/7.mpd")}"},
                       {"method":"hls","quality":"adaptive","url":"${server.url("/streams/7.m3u8")}"}]"""
                )
                "/streams/7.m3u8" -> MockResponse().setBody(
                    "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\na.ts\n#EXTINF:4.0,\nb.ts\n#EXTINF:2.5,\nc.ts\n#EXT-X-ENDLIST\n"
                )
                else -> MockResponse().setResponseCode(404)
            }
        }
        val api = Retrofit.Builder().baseUrl(server.url("/"))
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build().create(OttApiService::class.java)
        OttClient.init({ "token" }, "1", server.url("/").toString(), api, "x-ott")

        val context = RuntimeEnvironment.getApplication()
        val player = VimeoVideoPlayer(context, FrameLayout(context))
        val events = mutableListOf<String>()
        val analytics = mutableListOf<Map<String, Any>>()
        player.addVideoPlayerListener(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(VimeoVideoPlayerListener::class.java)) { proxy, method, args ->
            when (method.name) {
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> proxy === args[0]
                else -> null.also { events += method.name }
            }
        } as VimeoVideoPlayerListener)
        player.setVimeoAnalyticsListener(object : VimeoAnalyticsListener {
            override fun onEventDeliverySuccess(analyticsMap: Map<String, Any>) { analytics += analyticsMap }
        })

        player.loadVideo(PlaybackInfo.Builder(OttStreamProvider(7), null).setVideoId(7).setVideoTitle("Intro").setInitialTime(1000).build())
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + 10_000
        while ("onVideoPlayerStarted" !in events && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            looper.idle()
        }
        assertEquals(listOf("onLoadingVideo", "onVideoLoaded", "onVideoPlayerStarted"), events.take(3))
        assertEquals(Duration(10), player.duration)

        looper.idleFor(2, SECONDS)
        assertEquals(3000, player.currentPosition)
        assertTrue("onVideoPlayerProgress" in events)
        player.pause()
        looper.idleFor(2, SECONDS)
        assertEquals(3000, player.currentPosition)
        player.seekTo(9000)
        assertEquals(9000, player.currentPosition)
        player.play()
        looper.idleFor(5, SECONDS)
        assertEquals(10_500, player.currentPosition)
        assertFalse(player.isPlaying)
        assertEquals("onVideoPlayerFinished", events.last())

        assertEquals(listOf("load", "play", "pause", "seek", "play", "finish"), analytics.map { it["action"] })
        val pause = analytics[2]
        assertEquals(mapOf("hit_type" to "video", "action" to "pause", "video_id" to 7L, "video_title" to "Intro", "current_time" to 3L),
            pause - "created_at")
        assertTrue((pause["created_at"] as Long) > 1_600_000_000L)
    }
}
