/*
 * Connects a TvPlayerAdapter to a Leanback transport control row, so that player events update the
 * progress bar, seeking and the enabled look of each action, and clicks and remote keys go back to
 * the adapter or to an outside Listener. Adapter events arrive through one callback object that is
 * registered at construction. During an ad, seeking and the four skip and seek actions are turned
 * off, and they are set up again when the ad ends. Enabled state lives in each action's icon
 * alpha. A stop, then a restart, resumes the same video from a position saved in seconds.
 */
package tv.vhx.tv.player

import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout

import androidx.leanback.media.PlaybackTransportControlGlue
import androidx.leanback.media.PlayerAdapter
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter
import androidx.leanback.widget.Action
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.PlaybackControlsRow
import androidx.leanback.widget.PlaybackRowPresenter
import androidx.leanback.widget.PlaybackTransportRowPresenter
import androidx.leanback.widget.RowPresenter

import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.TextTrack
import com.valrebex.player.ott.models.video.OttVideoInfo

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.playstate.PlayState
import tv.vhx.extension.debugLog
import tv.vhx.util.Branded

class TvPlaybackControlGlue(
    playerContainer: FrameLayout,
    val listener: Listener,
    private val playerAdapter: TvPlayerAdapter
) : PlaybackTransportControlGlue<TvPlayerAdapter>(playerContainer.context, playerAdapter) {

    companion object {
        /**
         * In milliseconds, compared with currentPosition: past 10,000 ms on a non-live video, the
         * previous button restarts the video instead of going to the previous media.
         */
        private const val MINIMUM_TIME_TO_SKIP_TO_PREVIOUS = 10_000L
    }

    /**
     * Both getters read controlsRow on each call, so they are null until the row exists and then
     * follow whatever adapters the row holds.
     */
    private val primaryActionsAdapter: ArrayObjectAdapter?
        get() = controlsRow?.primaryActionsAdapter as? ArrayObjectAdapter
    private val secondaryActionsAdapter: ArrayObjectAdapter?
        get() = controlsRow?.secondaryActionsAdapter as? ArrayObjectAdapter

    /**
     * These four actions are built once and kept, so that the when-branches in onActionClicked and
     * the adapter lookups in isEnabled can match them by identity.
     */
    private val skipPreviousAction = PlaybackControlsRow.SkipPreviousAction(context)
    private val rewindAction = PlaybackControlsRow.RewindAction(context)
    private val fastForwardAction = PlaybackControlsRow.FastForwardAction(context)
    private val skipNextAction = PlaybackControlsRow.SkipNextAction(context)
    /**
     * Registering the captions key lets onKey map the remote's captions button to this action.
     */
    private val subtitlesAction = PlaybackControlsRow.ClosedCaptioningAction(context, Branded.focusColor).apply {
        addKeyCode(KeyEvent.KEYCODE_CAPTIONS)
    }
    /**
     * Kept so that onAdFinished can reinstall the provider that onAdStarted removed, without
     * building a new one.
     */
    private var currentSeekProvider: TvPlaybackSeekProvider? = null

    /**
     * Forwards the adapter's events to the glue's own handlers, plus the ad, subtitle, skip and
     * error events that the base PlayerAdapter callback lacks.
     */
    private val adapterCallback = object : TvPlayerAdapter.Callback {

        override fun onPlayStateChanged(adapter: PlayerAdapter) {
            this@TvPlaybackControlGlue.onPlayStateChanged()
        }

        override fun onCurrentPositionChanged(adapter: PlayerAdapter) {
            this@TvPlaybackControlGlue.onUpdateProgress()
        }

        override fun onBufferedPositionChanged(adapter: PlayerAdapter) {
            this@TvPlaybackControlGlue.onUpdateBufferedProgress()
        }

        override fun onDurationChanged(adapter: PlayerAdapter) {
            this@TvPlaybackControlGlue.onUpdateDuration()
        }

        override fun onPlayCompleted(adapter: PlayerAdapter) {
            this@TvPlaybackControlGlue.onPlayCompleted()
        }

        override fun onPreparedStateChanged(adapter: PlayerAdapter) {
            this@TvPlaybackControlGlue.onPreparedStateChanged()
        }

        override fun onBufferingStateChanged(adapter: PlayerAdapter, start: Boolean) {
            // Goes straight to the host's player callback; with no host attached, the event is
            // dropped.
            host?.playerCallback?.onBufferingStateChanged(start)
        }

        override fun onMetadataChanged(adapter: PlayerAdapter) {
            this@TvPlaybackControlGlue.onMetadataChanged()
        }

        override fun onAdStarted(playerAdapter: TvPlayerAdapter) {
            // Removing the provider and the seek flag blocks scrubbing during the ad;
            // onUpdateProgress also skips its work while an ad plays, so it cannot turn these back
            // on.
            setSeekProvider(null)
            setSeekEnabled(false)

            listOf(
                    skipPreviousAction,
                    rewindAction,
                    fastForwardAction,
                    skipNextAction)
                    .forEach { setEnabled(it, false) }
        }

        override fun onAdFinished(playerAdapter: TvPlayerAdapter) {
            // As in onPreparedStateChanged, live streams and unknown durations get no seeking.
            setSeekEnabled(playerAdapter.playbackInfo?.isLive == false && playerAdapter.duration > 0)
            setSeekProvider(currentSeekProvider)

            // Rewind and fast-forward follow the seek flag that was just set, so they stay
            // disabled for live streams.
            arrayOf(rewindAction, fastForwardAction).forEach { setEnabled(it, isSeekEnabled()) }

            setEnabled(skipPreviousAction, playerAdapter.infoProvider.hasPreviousMedia())
            setEnabled(skipNextAction, playerAdapter.infoProvider.hasNextMedia())
        }

        override fun onSubtitlesAvailable(playerAdapter: TvPlayerAdapter) {
            // An empty or null track list clears the secondary row; otherwise the row is rebuilt
            // to hold only the subtitles action.
            secondaryActionsAdapter?.apply {
                val textTracks = playerAdapter.textTracks
                if (textTracks.isNullOrEmpty()) {
                    clear()
                } else {
                    // The first closed-caption track is passed as the fallback to the stored
                    // per-video preference lookup.
                    val defaultTextTrack = textTracks.firstOrNull { it.isClosedCaption }
                    val preferredTextTrackId = playerAdapter.playbackInfo?.let {
                        VHXApplication.preferences.getTextTrackId(it.videoId, it.textTracks, defaultTextTrack)
                    }
                    playerAdapter.selectedTextTrackId = preferredTextTrackId
                    // The action shows ON only when a track id was chosen; a null id means
                    // subtitles are off.
                    subtitlesAction.index = if (preferredTextTrackId == null) PlaybackControlsRow.ClosedCaptioningAction.OFF else PlaybackControlsRow.ClosedCaptioningAction.ON
                    clear()
                    add(subtitlesAction)
                    notifyItemRangeChanged(0, 1)
                }
            }
        }

        override fun onShouldShowLiveNotStartedMessage(playerAdapter: TvPlayerAdapter, show: Boolean) {
            listener.onShouldShowLiveNotStartedMessage(show)
        }

        override fun onGoToPreviousMediaPressed(playerAdapter: TvPlayerAdapter) {
            if (isEnabled(skipPreviousAction)) {
                // The button restarts a non-live video when playback is at 10,000 ms or more: at
                // 12,000 ms it seeks to 0, and at 4,000 ms, or on any live or unknown stream, the
                // listener is asked for the previous media.
                val isExceedingRestartThreshold = currentPosition >= MINIMUM_TIME_TO_SKIP_TO_PREVIOUS
                val shouldRestartToBeginning = isExceedingRestartThreshold && playbackInfo?.isLive == false

                if (shouldRestartToBeginning) {
                    seekTo(0L)
                }
                else {
                    listener.onPreviousMediaAction()
                }
            }
        }

        override fun onGoToNextMediaPressed(playerAdapter: TvPlayerAdapter) {
            // Skipping is ignored while the action is disabled, for example during an ad or when
            // there is no next media.
            if (isEnabled(skipNextAction)) {
                listener.onNextMediaAction()
            }
        }

        override fun onError(exception: Exception) {
            listener.onError(exception)
        }
    }
    /**
     * Set by savePositionAndStopPlayback and read when the same video is started again;
     * currentVideoInfo is the last video handed to the adapter.
     */
    private var restartPositionInSecs: Long? = null
    private var currentVideoInfo: OttVideoInfo? = null

    init {
        // Registered in init, so adapter events reach the glue from construction onward.
        playerAdapter.setCallback(adapterCallback)
    }

    val playbackInfo: PlaybackInfo?
        get() = playerAdapter.playbackInfo

    fun getTextTracks(): List<TextTrack>? = playerAdapter.textTracks

    fun isDisplayingAd(): Boolean = playerAdapter.isDisplayingAd()

    override fun onUpdateProgress() {
        // Nothing is updated while an ad plays, which keeps the ad state set by onAdStarted in
        // place.
        if (!playerAdapter.isDisplayingAd()) {
            super.onUpdateProgress()

            val isExceedingRestartThreshold = currentPosition > MINIMUM_TIME_TO_SKIP_TO_PREVIOUS
            val shouldRestartToBeginning = isExceedingRestartThreshold && playbackInfo?.isLive == false
            // Skip-previous stays enabled on a first video once playback passes the threshold,
            // because the button then restarts it.
            setEnabled(skipPreviousAction, shouldRestartToBeginning || playerAdapter.infoProvider.hasPreviousMedia())
            setEnabled(skipNextAction, playerAdapter.infoProvider.hasNextMedia())

            // The duration can become known only after prepare: if prepare saw a duration of 0,
            // seeking stayed off, and a later tick with a duration of 600,000 ms reruns the
            // prepared logic to turn seeking on.
            if (!isSeekEnabled() && playerAdapter.duration > 0) {
                onPreparedStateChanged()
            }
        }
    }

    override fun onPreparedStateChanged() {
        super.onPreparedStateChanged()
        if (playerAdapter.isPrepared()) {
            // Seeking needs a non-live stream with a positive duration; a null playbackInfo also
            // leaves it off.
            setSeekEnabled(playerAdapter.playbackInfo?.isLive == false && playerAdapter.duration > 0)

            if (isSeekEnabled()) {
                // A new provider sized to the current duration is built on each prepare and stored
                // for ad recovery.
                currentSeekProvider = TvPlaybackSeekProvider(playerAdapter.duration)
                setSeekProvider(currentSeekProvider)
            }
            else {
                setSeekProvider(null)
            }

            setEnabled(rewindAction, isSeekEnabled())
            setEnabled(fastForwardAction, isSeekEnabled())
            setEnabled(skipPreviousAction, playerAdapter.infoProvider.hasPreviousMedia())
            setEnabled(skipNextAction, playerAdapter.infoProvider.hasNextMedia())
        }
        else {
            // When the adapter is not prepared, seeking and all four transport actions are turned
            // off.
            setSeekEnabled(false)
            setSeekProvider(null)

            setEnabled(skipPreviousAction, false)
            setEnabled(rewindAction, false)
            setEnabled(fastForwardAction, false)
            setEnabled(skipNextAction, false)
        }
    }

    /**
     * Title and subtitle are null until the adapter has playback info.
     */
    override fun getTitle(): CharSequence? = playerAdapter.playbackInfo?.videoTitle

    override fun getSubtitle(): CharSequence? = playerAdapter.playbackInfo?.videoDescription

    override fun onCreateRowPresenter(): PlaybackRowPresenter {
        return CenteredFocusPlaybackTransportRowPresenter()
    }

    /**
     * Inner, so it can read the glue's title, subtitle and playbackInfo and install the glue as
     * the row's key listener.
     */
    inner class CenteredFocusPlaybackTransportRowPresenter : PlaybackTransportRowPresenter() {

        init {
            // Uses reflection to make the control bar focus its middle action by default
            try {
                // javaClass is this inner subclass, so its superclass is
                // PlaybackTransportRowPresenter, which declares the private field read here.
                // Read mPlaybackControlsPresenter
                javaClass.superclass?.getDeclaredField("mPlaybackControlsPresenter")?.apply {
                    // The field is private in the superclass, so it must be made accessible before
                    // get() can read it.
                    isAccessible = true

                    // Invoke setDefaultFocusToMiddle on ControlBarPresenter
                    val setDefaultFocusToMiddle = Class.forName("androidx.leanback.widget.ControlBarPresenter")
                            .getDeclaredMethod("setDefaultFocusToMiddle", Boolean::class.java)
                    setDefaultFocusToMiddle.isAccessible = true
                    // Reads the controls presenter held by this row presenter and calls its hidden
                    // method with true, so the middle action, play/pause, takes focus first.
                    setDefaultFocusToMiddle.invoke(get(this@CenteredFocusPlaybackTransportRowPresenter), true)
                }
            } catch (e: Exception) {
                // Any reflection failure is only logged; the row then keeps Leanback's default
                // focus.
                debugLog("Unable to center focus", e)
            }

            setDescriptionPresenter(object : AbstractDetailsDescriptionPresenter() {
                override fun onBindDescription(vh: AbstractDetailsDescriptionPresenter.ViewHolder, item: Any) {
                    // Reads the glue's title and subtitle on each bind, so the text follows the
                    // current playbackInfo.
                    vh.title.text = title
                    vh.subtitle.text = subtitle
                }
            })
        }

        override fun onBindRowViewHolder(vh: RowPresenter.ViewHolder, item: Any) {
            super.onBindRowViewHolder(vh, item)

            // Live streams hide the progress bar and all time labels; the else branch shows them
            // again when the row is bound for a non-live video.
            if (playbackInfo?.isLive == true) {
                vh.view.findViewById<View>(R.id.playback_progress)?.visibility = View.GONE
                vh.view.findViewById<View>(R.id.current_time)?.visibility = View.GONE
                vh.view.findViewById<View>(R.id.total_time)?.visibility = View.GONE
                vh.view.findViewById<View>(R.id.separate_time)?.visibility = View.GONE
            }
            else {
                vh.view.findViewById<View>(R.id.playback_progress)?.visibility = View.VISIBLE
                vh.view.findViewById<View>(R.id.current_time)?.visibility = View.VISIBLE
                vh.view.findViewById<View>(R.id.total_time)?.visibility = View.VISIBLE
                vh.view.findViewById<View>(R.id.separate_time)?.visibility = View.VISIBLE
            }
            // Route row key events to the glue's onKey so remote keys reach the row's actions.
            vh.setOnKeyListener(this@TvPlaybackControlGlue)
        }

        override fun onUnbindRowViewHolder(vh: RowPresenter.ViewHolder) {
            super.onUnbindRowViewHolder(vh)
            // Detached on unbind so an unbound holder no longer sends keys to the glue.
            vh.setOnKeyListener(null)
        }
    }

    override fun onCreatePrimaryActions(primaryActionsAdapter: ArrayObjectAdapter?) {
        primaryActionsAdapter?.run {
            add(skipPreviousAction)
            add(rewindAction)
            // super adds play/pause here, which gives five actions with play/pause in the middle
            // slot that the focus setup targets.
            super.onCreatePrimaryActions(primaryActionsAdapter)
            add(fastForwardAction)
            add(skipNextAction)
        }
    }

    override fun onDetachedFromHost() {
        super.onDetachedFromHost()
        // Each player callback still registered on the glue is removed when it leaves its host.
        playerCallbacks.forEach { removePlayerCallback(it) }
    }

    override fun onActionClicked(action: Action) {
        when (action) {
            // Rewind and fast-forward go through the guarded methods below; any other action, such
            // as play/pause, falls to the base glue.
            rewindAction -> rewind()
            fastForwardAction -> fastForward()
            subtitlesAction -> { listener.onSubtitlesAction() }
            else -> super.onActionClicked(action)
        }
    }

    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        // A key that maps to a row action is consumed on both down and up, but it fires only on
        // ACTION_DOWN, so one press clicks once.
        controlsRow?.getActionForKeyCode(keyCode)?.let { action ->
            if (event?.action == KeyEvent.ACTION_DOWN) {
                onActionClicked(action)
            }
            return true
        }
        return super.onKey(v, keyCode, event)
    }

    private fun setEnabled(action: Action, enabled: Boolean) {
        if (isEnabled(action) != enabled) {
            action.icon = action.icon.apply {
                // Enabled is shown as full alpha, 255, and disabled as dimmed, 80; the icon is
                // only rewritten when the state changes.
                alpha = if (enabled) 255 else 80
            }
        }
    }

    private fun isEnabled(action: Action): Boolean {
        // An action counts as enabled only if its icon is at full alpha and it is in one of the
        // row's adapters, so the subtitles action after clear() reads as disabled.
        return action.icon.alpha == 255 && ((primaryActionsAdapter?.indexOf(action) ?: -1) >= 0 || (secondaryActionsAdapter?.indexOf(action) ?: -1) >= 0)
    }

    fun rewind() {
        // Does nothing while seeking is off, as during ads, for live streams or before prepare.
        if (isSeekEnabled()) {
            playerAdapter.rewind()
        }
    }

    fun fastForward() {
        if (isSeekEnabled()) {
            playerAdapter.fastForward()
        }
    }

    fun selectTextTrack(textTrackIndex: Int) {
        playbackInfo?.run {
            playerAdapter.textTracks?.apply {
                // An index outside the track list, such as -1, gives a null id, which is saved as
                // subtitles off.
                val selectedTextTrackId = getOrNull(textTrackIndex)?.id
                VHXApplication.preferences.setTextTrackId(videoId, selectedTextTrackId)
                playerAdapter.selectedTextTrackId = selectedTextTrackId
                subtitlesAction.index = if (selectedTextTrackId == null) PlaybackControlsRow.ClosedCaptioningAction.OFF else PlaybackControlsRow.ClosedCaptioningAction.ON
                secondaryActionsAdapter?.apply {
                    val index = indexOf(subtitlesAction)
                    // Only the subtitles action's own slot is refreshed, and only when that action
                    // is in the row.
                    if (index > -1) {
                        notifyArrayItemRangeChanged(index, 1)
                    }
                }
            }
        }
    }

    /**
     * Returns the subscription so the caller can dispose of it; block is passed on unchanged to
     * the adapter's builder.
     */
    fun startPlayback(ottVideoInfo: OttVideoInfo, block: (PlaybackInfo.Builder.() -> Unit)? = null): Disposable {
        // When restartPositionInSecs is null, or was saved for another video, the callable returns
        // null, which RxJava 2 turns into an error; onErrorReturn then falls back to the
        // unmodified ottVideoInfo, so a fresh start plays from the video's own play state.
        return Single.fromCallable<OttVideoInfo> {
            // Example: 95 s saved while video A played, and A started again, gives a play state
            // with timecode 95 for A.
            restartPositionInSecs?.takeIf { ottVideoInfo.id == currentVideoInfo?.id }?.let {
                ottVideoInfo.copy(playState = PlayState(ottVideoInfo.id, it))
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .onErrorReturn { ottVideoInfo }
            .subscribe { updatedOttVideoInfo, _ ->
                // A position saved for another video gives way to this video's own start.
                if (restartPositionInSecs != null && updatedOttVideoInfo.id != currentVideoInfo?.id) {
                    // The new video's own timecode, or 0, replaces the old position, so the next
                    // restart stays inside this video.
                    restartPositionInSecs = updatedOttVideoInfo.playState?.timecode ?: 0
                }
                // Set on the main thread just before the adapter starts, so a later restore reuses
                // this video.
                currentVideoInfo = updatedOttVideoInfo
                playerAdapter.startPlayback(updatedOttVideoInfo, block)
            }
    }

    fun savePositionAndStopPlayback() {
        // Save the position for future retries
        TimeUnit.MILLISECONDS.toSeconds(currentPosition).also { currentPositionInSecs ->
            if (currentPositionInSecs > 0) {
                restartPositionInSecs = currentPositionInSecs
            }
        }
        playerAdapter.stopPlayback()
    }

    fun restorePositionAndStartPlayback(): Disposable? {
        // Returns null, and starts nothing, when no video has been started or no position was
        // saved.
        return currentVideoInfo?.takeIf { restartPositionInSecs != null }?.let {
            startPlayback(it)
        }
    }

    /**
     * Implemented by the glue's owner to handle subtitle picking, previous and next navigation,
     * the live-not-started message and player errors.
     */
    interface Listener {
        fun onSubtitlesAction()
        fun onPreviousMediaAction()
        fun onNextMediaAction()
        fun onShouldShowLiveNotStartedMessage(show: Boolean)
        fun onError(exception: Exception)
    }
}
