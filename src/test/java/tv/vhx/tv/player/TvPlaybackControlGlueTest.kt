package tv.vhx.tv.player

import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.PlaybackSupportFragment
import androidx.leanback.app.PlaybackSupportFragmentGlueHost
import androidx.leanback.widget.Action
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.PlaybackControlsRow
import com.valrebex.player.core.TextTrack
import com.valrebex.player.ott.models.video.OttVideoInfo
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.startStubApi
import tv.vhx.waitUntil

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
// Native graphics keep a drawable's alpha, which is how the glue marks an action disabled.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TvPlaybackControlGlueTest {
    private val stub = startStubApi()
    private val looper = shadowOf(Looper.getMainLooper())
    private val events = mutableListOf<String>()
    private lateinit var fragment: PlaybackSupportFragment

    @After
    fun stop() = stub.stop()

    private val listener = object : TvPlaybackControlGlue.Listener {
        override fun onSubtitlesAction() { events += "subtitles" }
        override fun onPreviousMediaAction() { events += "previous" }
        override fun onNextMediaAction() { events += "next" }
        override fun onShouldShowLiveNotStartedMessage(show: Boolean) { events += "liveNotStarted" }
        override fun onError(exception: Exception) { events += "error" }
    }

    /** The glue as the TV player joins it: over the app's player, hosted by a playback fragment. */
    private fun play(video: OttVideoInfo): TvPlaybackControlGlue {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java)
        controller.get().setTheme(androidx.leanback.R.style.Theme_Leanback)
        val activity = controller.setup().get()
        fragment = PlaybackSupportFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val container = FrameLayout(activity)
        val adapter = TvPlayerAdapter(container, object : TvPlayerAdapter.InfoProvider {
            override fun hasPreviousMedia() = true
            override fun hasNextMedia() = false
        })
        return TvPlaybackControlGlue(container, listener, adapter).apply {
            host = PlaybackSupportFragmentGlueHost(fragment)
            start(this, video)
        }
    }

    private fun start(glue: TvPlaybackControlGlue, video: OttVideoInfo) {
        glue.startPlayback(video)
        waitUntil { looper.idle(); glue.isPrepared && glue.playbackInfo?.videoId == video.id }
    }

    private inline fun <reified A : Action> TvPlaybackControlGlue.action(): A =
        (0 until controlsRow.primaryActionsAdapter.size()).map { controlsRow.primaryActionsAdapter[it] }.filterIsInstance<A>().single()

    /** The playback clock runs on while the test waits, so positions are checked to half a second. */
    private fun assertPosition(expectedMs: Long, glue: TvPlaybackControlGlue) =
        assertTrue("at ${glue.currentPosition}", glue.currentPosition in expectedMs..expectedMs + 500)

    @Test
    fun playsPausesSeeksAndRestartsWhereItStopped() {
        val glue = play(OttVideoInfo(100, title = "Welcome"))
        assertEquals("Welcome", glue.title)
        assertEquals(listOf("SkipPreviousAction", "RewindAction", "PlayPauseAction", "FastForwardAction", "SkipNextAction"),
            (0 until glue.controlsRow.primaryActionsAdapter.size()).map { glue.controlsRow.primaryActionsAdapter[it].javaClass.simpleName })
        assertTrue(glue.isSeekEnabled)

        looper.idleFor(2, SECONDS)
        glue.onActionClicked(glue.action<PlaybackControlsRow.PlayPauseAction>())
        assertFalse(glue.isPlaying)
        val paused = glue.currentPosition
        assertPosition(2_000, glue)
        looper.idleFor(3, SECONDS)
        assertEquals(paused, glue.currentPosition)
        glue.onActionClicked(glue.action<PlaybackControlsRow.FastForwardAction>())
        assertEquals(paused + 10_000, glue.currentPosition)
        glue.onActionClicked(glue.action<PlaybackControlsRow.RewindAction>())
        assertEquals(paused, glue.currentPosition)

        glue.savePositionAndStopPlayback()
        assertFalse(glue.isPrepared)
        glue.restorePositionAndStartPlayback()
        waitUntil { looper.idle(); glue.isPrepared }
        assertPosition(2_000, glue)
        assertTrue(glue.isPlaying)

        // The next video starts from its own play state, not from where the last one stopped.
        start(glue, OttVideoInfo(101))
        assertPosition(0, glue)
    }

    @Test
    fun previousWithinTenSecondsGoesBackInTheHistoryAndLaterRestartsTheVideo() {
        val glue = play(OttVideoInfo(100))
        val previous = glue.action<PlaybackControlsRow.SkipPreviousAction>()
        looper.idleFor(3, SECONDS)
        glue.onActionClicked(previous)
        assertEquals(listOf("previous"), events)

        glue.seekTo(15_000)
        looper.idleFor(1, SECONDS)
        glue.onActionClicked(previous)
        assertEquals(listOf("previous"), events)
        assertPosition(0, glue)
    }

    @Test
    fun theCaptionsActionAppearsOnlyWhenTheVideoHasTextTracks() {
        val glue = play(OttVideoInfo(100))
        val secondary = glue.controlsRow.secondaryActionsAdapter as ArrayObjectAdapter
        assertEquals(0, secondary.size())

        val tracks = listOf(TextTrack("en", "English", "", isClosedCaption = true), TextTrack("fr", "Français", ""))
        start(glue, OttVideoInfo(101, textTracks = tracks))
        val captions = secondary[0] as PlaybackControlsRow.ClosedCaptioningAction
        assertEquals(PlaybackControlsRow.ClosedCaptioningAction.INDEX_ON, captions.index)
        glue.onActionClicked(captions)
        assertEquals(listOf("subtitles"), events)

        // Turning captions off is stored for the video.
        glue.selectTextTrack(-1)
        assertEquals(PlaybackControlsRow.ClosedCaptioningAction.INDEX_OFF, captions.index)
        assertNull(VHXApplication.preferences.getTextTrackId(101, tracks, tracks[0]))
    }

    @Test
    fun liveContentHidesTheTimelineAndDisablesSeeking() {
        val glue = play(OttVideoInfo(105, isLive = true))
        looper.idleFor(2, SECONDS)
        assertFalse(glue.isSeekEnabled)
        glue.onActionClicked(glue.action<PlaybackControlsRow.FastForwardAction>())
        glue.fastForward()
        assertPosition(2_000, glue)
        assertEquals(80, glue.action<PlaybackControlsRow.RewindAction>().icon.alpha)
        fragment.requireView().apply { measure(1920, 1080); layout(0, 0, 1920, 1080) }
        for (id in listOf(R.id.playback_progress, R.id.current_time, R.id.total_time)) {
            assertEquals(View.GONE, fragment.requireView().findViewById<View>(id).visibility)
        }
    }
}
