/*
 * A FrameLayout that inflates player_view and redraws every control from an immutable State each
 * time state is assigned. Kotlin runs property initializers and init blocks in source order. The
 * layout is therefore inflated first, the child views are looked up next, and the first render
 * comes last. setPlayerControlsListener connects the action views, the popup, the error button and
 * the seek bar to a PlayerControlsListener, which receives seek positions in seconds. Callers
 * change the screen only by assigning a new State.
 */
package tv.vhx.video.player

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.mediarouter.app.MediaRouteButton
import com.valrebex.player.ott.models.video.Duration
import tv.vhx.R
import tv.vhx.video.VideoErrorView

/**
 * The video with its controls, drawn from a [State]: the HUD, the seek bar, the up-next popup,
 * the loading spinner and the error view. Presses go to the [PlayerControlsListener].
 */
class PlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    /**
     * Only PLAYING switches the play/pause label to pause; every other state shows play.
     */
    enum class PlaybackState { IDLE, READY, PLAYING, PAUSED, ENDED }

    /**
     * [availableActions] maps each action shown to whether it is enabled; an action in
     * [playbackActionsLocked] is shown disabled.
     */
    data class State(
        val playbackState: PlaybackState = PlaybackState.IDLE,
        val title: String? = null,
        val currentTime: Duration = Duration.UNKNOWN,
        val bufferedTime: Duration = Duration.UNKNOWN,
        val videoDuration: Duration = Duration.UNKNOWN,
        val timeLabel: String = "",
        val availableActions: Map<PlayerAdapter.Action, Boolean> = emptyMap(),
        val playbackActionsLocked: Map<PlayerAdapter.Action, Boolean> = emptyMap(),
        val isCasting: Boolean = false,
        val isSeekEnabled: Boolean = false,
        val isLoading: Boolean = false,
        val isFullscreen: Boolean = false,
        val showHUD: Boolean = true,
        val continuousPopupInfo: ContinuousPopupInfo? = null,
        val error: VideoErrorView.Error? = null
    )

    /**
     * Must come before the findViewById properties below, since those run in order and would find
     * nothing in an empty view.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.player_view, this, true)
    }

    val videoContainer: FrameLayout = findViewById(R.id.player_video_container)
    val castMediaButton: MediaRouteButton = findViewById(R.id.player_cast_button)
    val controlsContainer: View = findViewById(R.id.player_controls_container)

    private val loading: View = findViewById(R.id.player_loading)
    private val title: TextView = findViewById(R.id.player_title)
    private val timeLabel: TextView = findViewById(R.id.player_time_label)
    private val seekBar: SeekBar = findViewById(R.id.player_seek_bar)
    private val playPause: TextView = findViewById(R.id.player_play_pause)
    private val continuousPopup: View = findViewById(R.id.player_continuous_popup)
    private val continuousPopupText: TextView = findViewById(R.id.player_continuous_popup_text)
    private val errorView: VideoErrorView = findViewById(R.id.player_error_view)
    /**
     * ChromeCast maps to the cast button, so the state controls its visibility and enabled flag
     * like the other actions.
     */
    private val actionViews: Map<PlayerAdapter.Action, View> = mapOf(
        PlayerAdapter.Action.PlayPause to playPause,
        PlayerAdapter.Action.Rewind to findViewById(R.id.player_rewind),
        PlayerAdapter.Action.Forward to findViewById(R.id.player_forward),
        PlayerAdapter.Action.SkipPrevious to findViewById(R.id.player_skip_previous),
        PlayerAdapter.Action.SkipNext to findViewById(R.id.player_skip_next),
        PlayerAdapter.Action.Subtitles to findViewById(R.id.player_subtitles),
        PlayerAdapter.Action.FullScreen to findViewById(R.id.player_fullscreen),
        PlayerAdapter.Action.ChromeCast to castMediaButton
    )

    /**
     * The setter renders on every assignment, even when the new State equals the old one.
     */
    var state: State = State()
        set(value) {
            field = value
            render(value)
        }

    /**
     * Placed after the view lookups so that the first render, of the default State, finds every
     * view. That default has no actions, so all action views start hidden.
     */
    init {
        render(state)
    }

    fun setPlayerControlsListener(listener: PlayerControlsListener) {
        // ChromeCast has no entry here, so the cast button keeps its own click handling.
        val presses: Map<PlayerAdapter.Action, () -> Unit> = mapOf(
            PlayerAdapter.Action.PlayPause to listener::onPlayPausePressed,
            PlayerAdapter.Action.Rewind to listener::onBackwardPressed,
            PlayerAdapter.Action.Forward to listener::onForwardPressed,
            PlayerAdapter.Action.SkipPrevious to listener::onSkipPreviousPressed,
            PlayerAdapter.Action.SkipNext to listener::onSkipNextPressed,
            PlayerAdapter.Action.Subtitles to listener::onSubtitlePressed,
            PlayerAdapter.Action.FullScreen to listener::onFullScreenPressed
        )
        // getValue throws for a missing key; each key of presses is also a key of actionViews.
        presses.forEach { (action, press) -> actionViews.getValue(action).setOnClickListener { press() } }
        continuousPopupText.setOnClickListener { listener.onContinuousPopupPressed() }
        findViewById<View>(R.id.player_continuous_popup_dismiss).setOnClickListener { listener.onContinuousPopupDismissPressed() }
        errorView.onButtonPressed = listener::onErrorButtonPressed
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress set by render arrives with fromUser false, so only the user's dragging
                // reaches onSeeking.
                if (fromUser) listener.onSeeking(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) = Unit

            // Called on release with the final position, in seconds like the bar.
            override fun onStopTrackingTouch(seekBar: SeekBar) = listener.onFinishSeeking(seekBar.progress)
        })
    }

    private fun render(state: State) {
        // An error hides both the controls and the spinner, leaving the error view on its own.
        controlsContainer.isVisible = state.showHUD && state.error == null
        loading.isVisible = state.isLoading && state.error == null
        title.text = state.title
        timeLabel.text = state.timeLabel
        playPause.setText(if (state.playbackState == PlaybackState.PLAYING) R.string.video_player_pause_text else R.string.video_player_play_text)
        // An action missing from the map is hidden. An action mapped to false, or to true but
        // locked, is shown disabled. Only true and unlocked enables it.
        actionViews.forEach { (action, view) ->
            val enabled = state.availableActions[action]
            view.isVisible = enabled != null
            view.isEnabled = enabled == true && state.playbackActionsLocked[action] != true
        }
        seekBar.isEnabled = state.isSeekEnabled
        // The bar counts whole seconds: a 95 s video at 30 s with 40 s buffered gives max 95,
        // progress 30 and secondary 40.
        seekBar.max = state.videoDuration.seconds.toInt()
        seekBar.progress = state.currentTime.seconds.toInt()
        seekBar.secondaryProgress = state.bufferedTime.seconds.toInt()
        // When the info is null the popup is hidden and its text is left as it was.
        continuousPopup.isVisible = state.continuousPopupInfo != null
        state.continuousPopupInfo?.let {
            continuousPopupText.text = context.getString(R.string.video_player_up_next_text, it.remainingSeconds, it.nextVideo.title)
        }
        errorView.render(state.error)
    }
}
