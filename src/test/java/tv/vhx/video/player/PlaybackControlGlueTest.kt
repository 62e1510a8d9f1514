/*
 * Exercises PlaybackControlGlue against the app's shared player, with a PlayerView showing its
 * state and a test host that plays whatever each action asks for. The glue writes PlayerView.State
 * into the state LiveData, which is forwarded to the view. The view's control presses go back
 * through glue.controlsListener. The host keeps current and a history deque: SkipNext pushes
 * current and loads video 101, SkipPrevious pops the last entry, and StartPlayback plays current.
 * Every action is also recorded in actions for the assertions. load reports metadata, then
 * playback info, and starts playback itself when autoPlay is set.
 */
package tv.vhx.video.player

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.TextTrack
import com.valrebex.player.ott.models.video.LiveStatus
import com.valrebex.player.ott.models.video.OttStreamProvider
import com.valrebex.player.ott.models.video.OttVideo
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.Video
import tv.vhx.startStubApi
import tv.vhx.video.VideoErrorView
import tv.vhx.video.player.PlayerView.PlaybackState
import tv.vhx.waitUntil

/**
 * The glue over the app's player and the stand-in server, with a PlayerView drawing its state and a
 * host that, like the video details screen, plays what the actions ask for and keeps the history.
 */
@RunWith(RobolectricTestRunner::class)
class PlaybackControlGlueTest {
    private val stub = startStubApi()
    private val looper = shadowOf(Looper.getMainLooper())
    /**
     * Both videos get the same two subtitle tracks, built from the server's subtitles path for
     * video 100.
     */
    private val tracks = listOf("en" to "English", "fr" to "Français")
        .map { (id, label) -> TextTrack(id, label, VHXApplication.preferences.baseUrl + "subtitles/100/$id.vtt") }
    private val videos = mapOf(100L to Video(100, "Welcome", 10, null), 101L to Video(101, "The Long Road: Episode 1", 11, null))
    private val history = ArrayDeque<OttVideo>()
    private var current: OttVideo = videos.getValue(100)
    private val actions = mutableListOf<PlaybackControlGlue.Action>()

    private val state = MutableLiveData(PlayerView.State())
    private val glue = PlaybackControlGlue(PlayerAdapter(VHXApplication.player), state, object : PlaybackControlGlue.MediaInfoProvider {
        // There is previous media only while history holds an entry, and next media only while
        // video 100 is current.
        override fun hasPreviousMedia() = history.isNotEmpty()
        override fun hasNextMedia() = current.id == 100L
        override val isTrailer = false
    })
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val view = PlayerView(activity).apply {
        setPlayerControlsListener(glue.controlsListener)
        activity.setContentView(this)
    }

    init {
        VHXApplication.player.addVideoPlayerListener(glue.playerEventListener)
        // observeForever pushes every state the glue posts into the view without needing a
        // lifecycle owner.
        state.observeForever { view.state = it }
        glue.actionCallback = { action ->
            actions += action
            when (action) {
                PlaybackControlGlue.Action.StartPlayback -> glue.startPlayback(current)
                // Pushes the outgoing video before loading 101, so SkipPrevious can pop it back.
                PlaybackControlGlue.Action.SkipNext -> load(videos.getValue(101).also { history.addLast(current) }, autoPlay = true)
                PlaybackControlGlue.Action.SkipPrevious -> load(history.removeLast(), autoPlay = true)
                else -> Unit
            }
        }
    }

    @After
    fun stop() = stub.stop()

    private fun load(video: OttVideo, autoPlay: Boolean, isLive: Boolean = false) {
        current = video
        glue.notifyMetadataLoaded(video)
        // The stream provider and the video id both come from the video's id, and every load
        // offers the same subtitle tracks.
        val info = PlaybackInfo.Builder(OttStreamProvider(video.id), null).setVideoId(video.id).setSubtitles(tracks).setIsLive(isLive).build()
        glue.notifyPlaybackInfoLoaded(info, autoPlay = autoPlay)
        if (autoPlay) glue.startPlayback(video)
    }

    private fun press(id: Int) = view.findViewById<View>(id).also { assertTrue(it.isShown && it.isEnabled) }.performClick()
    private fun text(id: Int) = view.findViewById<TextView>(id).text.toString()
    /**
     * Idles the looper on each poll so player callbacks reach the glue and the state can change.
     */
    private fun awaitState(playbackState: PlaybackState) = waitUntil { looper.idle(); state.value!!.playbackState == playbackState }

    @Test
    fun playPauseSeekAndTheEndOfTheVideoGoOnToTheNextOne() {
        glue.notifyPlaylistLoaded(videos.getValue(101))
        glue.controlsConfig = glue.controlsConfig.copy(continuousPopupEnabled = true)
        load(current, autoPlay = false)
        assertEquals(PlaybackState.READY, state.value!!.playbackState)
        // Before playback starts, play/pause is the only action available.
        assertEquals(setOf(PlayerAdapter.Action.PlayPause), state.value!!.availableActions.keys)

        press(R.id.player_play_pause)
        awaitState(PlaybackState.PLAYING)
        assertEquals("Welcome", text(R.id.player_title))
        looper.idleFor(2500, MILLISECONDS)
        // 2500 ms of looper time shows as 00:02 against a total of 00:30, so partial seconds are
        // dropped.
        assertEquals("00:02 / 00:30", text(R.id.player_time_label))
        assertEquals("Pause", text(R.id.player_play_pause))

        press(R.id.player_play_pause)
        assertEquals(PlaybackState.PAUSED, state.value!!.playbackState)
        assertFalse(VHXApplication.player.isPlaying)

        // onSeeking marks the glue as seeking. onFinishSeeking(25) lands at 25,000 ms, so the
        // argument is in seconds.
        glue.controlsListener.onSeeking(25)
        assertTrue(glue.isSeeking)
        glue.controlsListener.onFinishSeeking(25)
        assertEquals(25_000, VHXApplication.player.currentPosition)
        // At 25 s of 30 s, the popup counts the remaining 5 s down to the next title.
        assertEquals("Up next in 5 s: The Long Road: Episode 1", text(R.id.player_continuous_popup_text))

        press(R.id.player_play_pause)
        // Six seconds of play run past the end, which emits SkipNext; the host then loads and
        // plays 101.
        looper.idleFor(6, SECONDS)
        // The end of the video skips to the next one, which the host loads and plays.
        assertEquals(PlaybackControlGlue.Action.SkipNext, actions.last())
        awaitState(PlaybackState.PLAYING)
        assertEquals(101L, glue.playerAdapter.playbackInfo!!.videoId)
    }

    @Test
    fun theEndWithoutContinuousPlaybackRestartsFromTheStart() {
        load(current, autoPlay = true)
        awaitState(PlaybackState.PLAYING)
        // Seeking to 29 s and idling 2 s reaches ENDED. With the continuous popup left at its
        // default, pressing play asks to restart from time code 0.
        glue.controlsListener.onFinishSeeking(29)
        looper.idleFor(2, SECONDS)
        assertEquals(PlaybackState.ENDED, state.value!!.playbackState)
        press(R.id.player_play_pause)
        assertEquals(0L, (actions.last() as PlaybackControlGlue.Action.RestartPlayback).initialTimeCode)
    }

    @Test
    fun skipPreviousRestartsPastTenSecondsAndElseWalksBackTheHistory() {
        load(current, autoPlay = true)
        awaitState(PlaybackState.PLAYING)
        press(R.id.player_skip_next)
        awaitState(PlaybackState.PLAYING)
        assertEquals(101L, glue.playerAdapter.playbackInfo!!.videoId)

        // 12 s into video 101, previous restarts it (position under 1 s) and stays on 101. The
        // next press, now near the start, pops the history back to 100.
        looper.idleFor(12, SECONDS)
        press(R.id.player_skip_previous)
        assertTrue(VHXApplication.player.currentPosition < 1000)
        assertEquals(101L, glue.playerAdapter.playbackInfo!!.videoId)

        press(R.id.player_skip_previous)
        awaitState(PlaybackState.PLAYING)
        assertEquals(100L, glue.playerAdapter.playbackInfo!!.videoId)
        assertTrue(history.isEmpty())
        // With no history left, previous only serves to restart once 10 seconds have played.
        assertFalse(view.findViewById<View>(R.id.player_skip_previous).isEnabled)
    }

    @Test
    fun theSubtitleChoiceIsStoredPerVideoAndRestored() {
        load(current, autoPlay = true)
        awaitState(PlaybackState.PLAYING)
        press(R.id.player_subtitles)
        val picker = actions.last() as PlaybackControlGlue.Action.Subtitle
        assertNull(picker.selectedTextTrack)
        assertEquals(tracks, picker.availableTextTracks)
        // Picks French for video 100. Loading 101 clears the selection, and reloading 100 restores
        // it.
        glue.onTextTrackSelected(tracks[1])

        load(videos.getValue(101), autoPlay = true)
        awaitState(PlaybackState.PLAYING)
        assertNull(glue.playerAdapter.selectedTextTrack)
        load(videos.getValue(100), autoPlay = true)
        awaitState(PlaybackState.PLAYING)
        assertEquals(tracks[1], glue.playerAdapter.selectedTextTrack)
    }

    @Test
    fun aFailedVideoOffersARetryFromWhereItStopped() {
        // Id 999 makes playback fail with a generic error, and the controls container stays hidden
        // while the error shows.
        load(Video(999, "Missing", null, null), autoPlay = true)
        waitUntil { looper.idle(); state.value!!.error != null }
        assertEquals(VideoErrorView.ErrorType.GENERIC, state.value!!.error!!.type)
        assertFalse(view.findViewById<View>(R.id.player_controls_container).isShown)

        // The error view's second child is the retry control. Pressing it clears the error and
        // posts RestartPlayback.
        view.findViewById<VideoErrorView>(R.id.player_error_view).getChildAt(1).performClick()
        assertNull(state.value!!.error)
        assertTrue(actions.last() is PlaybackControlGlue.Action.RestartPlayback)
    }

    @Test
    fun aLiveStreamPlaysOnlyOnceStarted() {
        // A scheduled live video sets an error message and never starts the player.
        load(Video(105, "Harbour Live", null, null, liveStatus = LiveStatus.SCHEDULED), autoPlay = true, isLive = true)
        assertEquals("This live event is scheduled", state.value!!.error!!.message)
        assertFalse(VHXApplication.player.isPlaying)

        load(Video(105, "Harbour Live", null, null, liveStatus = LiveStatus.STARTED), autoPlay = true, isLive = true)
        awaitState(PlaybackState.PLAYING)
        assertNull(state.value!!.error)
        // A started live stream shows only the elapsed time, with no duration after it.
        assertEquals("00:00", text(R.id.player_time_label))
    }
}
