/*
 * Runs video playback on a TV screen and handles the errors, access checks and device limits that
 * can interrupt it. Fragment arguments configure TvPlaybackViewModel, whose videoInfoObservable
 * delivers each OttVideoInfo to startPlayback, and startPlayback hands it to the
 * TvPlaybackControlGlue built in onViewCreated. The glue reports playback errors back through
 * playbackControlsListener, which retries, shows a dialog or gate, or pops this fragment off the
 * back stack. An up-next row fed by the model's LiveData and a stack of earlier video ids drive
 * the next and previous actions. The host activity must forward generic motion and key events to
 * the two public handlers.
 */
package tv.vhx.tv.player

import android.graphics.Color
import android.media.MediaCodec
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.viewModels
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.app.PlaybackSupportFragment
import androidx.leanback.app.PlaybackSupportFragmentGlueHost
import androidx.leanback.media.PlaybackGlue
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BaseOnItemViewClickedListener
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.DiffCallback
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.PlaybackTransportRowPresenter
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.TextTrack
import com.valrebex.player.ott.live.OttLiveStreamPlaybackFailedException
import com.valrebex.player.ott.models.video.OttStreamProvider
import com.valrebex.player.ott.models.video.OttVideoInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import java.util.Stack
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.product.ProductType
import tv.vhx.api.models.product.type
import tv.vhx.api.models.video.Video
import tv.vhx.controllers.access.AccessController
import tv.vhx.dialog.showCryptoError
import tv.vhx.dialog.showSubscriptionExpiredMessage
import tv.vhx.dialog.showTvConcurrentViewingDialog
import tv.vhx.dialog.showTvManageDevicesDialog
import tv.vhx.extension.addToContainer
import tv.vhx.extension.children
import tv.vhx.extension.errorResponse
import tv.vhx.extension.isForbiddenException
import tv.vhx.extension.popBackStackAllowingStateLoss
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.tv.home.OttDialog
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.presenter.NoShadowListRowPresenter
import tv.vhx.tv.utils.TypedArrayAdapter
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.access.RoadblockGateFragment
import tv.vhx.ui.access.SubscriptionGateFragment
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Branded
import tv.vhx.util.download.isSubtitlesRelated

class TvPlaybackFragment : PlaybackSupportFragment() {

    companion object {
        /**
         * These keys name the arguments written by invoke; the whole arguments bundle is passed to
         * TvPlaybackViewModel.Factory, which reads them from there.
         */
        const val VIDEO_ID_EXTRA = "TvPlaybackFragment.videoId"
        const val CONTEXT_PARENT_EXTRA = "TvPlaybackFragment.contextParent"
        const val PLAYBACK_START_OVER = "TvPlaybackFragment.PlaybackStartOver"

        /**
         * dispatchKeyEvent loads this script into the ad WebView; the try/catch makes it do
         * nothing when no skip button element exists yet.
         */
        private const val CLICK_SKIP_BUTTON_WORKAROUND_JS = "javascript:try{ document.getElementsByClassName(\"videoAdUiSkipButton\")[0].click(); } catch (e) {}"

        /**
         * The on threshold sits above the off threshold, which gives hysteresis: a trigger reading
         * 0.49, then 0.51, then 0.48 fires only once, because the latch clears only after both
         * triggers drop below 0.45.
         */
        private const val GAMEPAD_TRIGGER_INTENSITY_ON = 0.5f
        private const val GAMEPAD_TRIGGER_INTENSITY_OFF = 0.45f

        /**
         * Lets callers write TvPlaybackFragment(id, parent, true); a null contextParent is stored
         * as a null parcelable.
         */
        operator fun invoke(videoId: Long, contextParent: ContextParent? = null, startOver: Boolean = false): TvPlaybackFragment {
            return TvPlaybackFragment().apply {
                arguments = Bundle().apply {
                    putLong(VIDEO_ID_EXTRA, videoId)
                    putParcelable(CONTEXT_PARENT_EXTRA, contextParent)
                    putBoolean(PLAYBACK_START_OVER, startOver)
                }
            }
        }
    }

    /**
     * Its first item is the video that onNextMediaAction plays, and onViewCreated replaces its
     * contents through a diff.
     */
    private val upNextAdapter = TypedArrayAdapter<Video>(CardPresenter())
    /**
     * Lazy, so the same ListRow instance is added to and removed from the row adapter each time.
     */
    private val upNextListRow: ListRow by lazy {
        val header = HeaderItem(0, VHXApplication.getString(R.string.item_details_tabs_up_next_text))
        ListRow(header, upNextAdapter)
    }

    /**
     * Looked up in the activity rather than in this fragment's view, so it is null while detached
     * or when the layout lacks the view.
     */
    private val liveNotStartedView: TextView? get() = activity?.findViewById(R.id.tv_live_message)

    /**
     * Ids of the videos left through loadVideo, popped in last-in first-out order by the previous
     * action.
     */
    private val videoHistoryBackStack = Stack<Long>()

    private val disposables = CompositeDisposable()

    /**
     * Holds only the video info subscription made in onCreate.
     */
    private val videoInfoDisposables = CompositeDisposable()

    private val model: TvPlaybackViewModel by viewModels {
        TvPlaybackViewModel.Factory(arguments)
    }

    /**
     * Set once a gate fragment has been opened; onHiddenChanged reads it when this fragment is
     * shown again.
     */
    private var waitingGateResult = false

    /**
     * Null until setupTransportControls runs, so every use is null-safe.
     */
    private var playbackControlsGlue: TvPlaybackControlGlue? = null

    /**
     * Kept so the manage devices cancel result can show it again; the try again result clears it.
     */
    private var concurrentViewingDialog: OttDialog? = null

    private var gamepadTriggerPressed = false

    private val playbackControlsListener = object : TvPlaybackControlGlue.Listener {
        override fun onShouldShowLiveNotStartedMessage(show: Boolean) {
            liveNotStartedView?.visibility = if (show) View.VISIBLE else View.GONE
        }

        // Calls model.loadVideo directly rather than this fragment's loadVideo, so going back
        // pushes nothing and the history shrinks by one.
        override fun onPreviousMediaAction() {
            if (videoHistoryBackStack.isEmpty()) return
            val mediaIdFromHistory = videoHistoryBackStack.pop()
            model.loadVideo(mediaIdFromHistory)
        }

        override fun onNextMediaAction() {
            // loadVideo pushes the current id first, so the previous action can return to it.
            val nextVideo = upNextAdapter.items.firstOrNull()
            nextVideo?.let { loadVideo(it.id) }
        }

        override fun onSubtitlesAction() {
            subtitlesPressed()
        }

        override fun onError(exception: Exception) {
            // For live stream failures the underlying player exception is checked too, because the
            // forbidden status may only be on the wrapped one.
            val streamProviderDenialException = (exception as? OttLiveStreamPlaybackFailedException)?.wrappedPlayerException
            val errorResponse = exception.errorResponse()

            // Branch order matters: the concurrency and forbidden branches come before the live
            // guard, so they also apply during live streams.
            when {
                // When concurrent streaming limit is reached
                errorResponse?.code == 5100 -> {
                    // A limit of 0 is passed when the error details carry none.
                    concurrentViewingDialog = childFragmentManager.showTvConcurrentViewingDialog(errorResponse.details?.limit ?: 0)
                }
                // If the forbidden error comes straight from the Vimeo API or the stream provider
                exception.isForbiddenException() || streamProviderDenialException.isForbiddenException() -> {
                    // This return leaves onError entirely when no item context has been loaded.
                    val itemContext: ItemContext<OttVideoInfo> = model.itemContext
                                 ?: return

                    // A null or empty product list falls back to the brand's product id.
                    val productIds = itemContext.item.productIds
                        .takeUnless { it.isNullOrEmpty() }
                        ?: listOf(Branded.productId)

                    // Filled as a side effect inside map, because the flatMap below replaces the
                    // stream's value with the permissions result; a failed product fetch continues
                    // with an empty list.
                    val products = mutableListOf<OTTProduct>()

                    BrandInteractor.siteApiClient.products(productIds)
                        .map { productsPage ->
                            val productList = productsPage.items
                            products.addAll(productList)
                            productList
                        }
                        .onErrorReturn { emptyList() }
                        .flatMap { AccessApiClient.updateUserPermissions() }
                        .subscribe { _, _ ->
                            val hasFreeTier = products.any { product ->
                                product.type == ProductType.FREE_SUBSCRIPTION
                            }
                            // The permissions call has its own outcome and error slots; this block
                            // ignores both and decides from the product types collected above and
                            // from canWatch.
                            val hasIasTier = products.any { product ->
                                product.type == ProductType.SUBSCRIPTION
                            }
                            when {
                                // Access is checked again after permissions are refreshed; when it
                                // passes, playback restarts and the up-next cards are rebound.
                                AccessController.canWatch(itemContext) -> {
                                    startPlayback(itemContext.item)
                                    upNextAdapter.notifyItemRangeChanged(0, upNextAdapter.size())
                                }
                                // When both tiers exist, the free tier flag is passed as true.
                                hasFreeTier || hasIasTier -> showIasGateIfPossible(hasFreeTier)
                                else -> finishFragment()
                            }
                        }.addTo(disposables)
                }

                // During live playback, any error other than a live stream failure ends here
                // without action.
                playbackControlsGlue?.playbackInfo?.isLive == true && exception !is OttLiveStreamPlaybackFailedException -> {
                    // During live streams only live playback failures are handled
                    return
                }

                // Subtitles errors are ignored, user should be able to continue
                // watching without that particular resource
                exception.isSubtitlesRelated() -> {
                    // Clears the saved track for this video so the restart does not pick the
                    // failing subtitles again, then resumes from the current position.
                    playbackControlsGlue?.playbackInfo?.let { info ->
                        VHXApplication.preferences.setTextTrackId(info.videoId, null)
                        VHXApplication.showToast(R.string.video_player_load_subtitles_error)
                        model.currentVideoInfo?.let { video ->
                            startPlayback(video) { builder ->
                                playbackControlsGlue?.let { builder.startPosition(it.currentPosition) }
                            }
                        }
                    }
                }
                // forceSdQuality is a static flag that nothing here resets, so after the first
                // crypto error later playbacks also start in SD, and a second crypto error goes to
                // the else branch.
                exception.cause is MediaCodec.CryptoException -> {
                    // Retry in SD quality once before showing a DRM error
                    if (!OttStreamProvider.forceSdQuality) {
                        OttStreamProvider.forceSdQuality = true
                        model.currentVideoInfo?.let { video ->
                            startPlayback(video) { builder ->
                                playbackControlsGlue?.let { builder.startPosition(it.currentPosition) }
                            }
                        }
                    } else {
                        AnalyticsClient.logException(exception)

                        when (val cause = exception.cause) {
                            is MediaCodec.CryptoException -> {
                                this@TvPlaybackFragment.showCryptoError(cause) { finishFragment() }
                            }
                            else -> {
                                finishFragment(R.string.video_player_drm_unknown_error_description_text)
                            }
                        }
                    }
                }
                else -> {
                    // Any other error is logged and closes the fragment with the generic load
                    // error toast.
                    AnalyticsClient.logException(exception)
                    unrecoverableError()
                }
            }
        }
    }

    private val playbackControlsInfoProvider = object : TvPlayerAdapter.InfoProvider {
        // The adapter uses these answers to decide whether the previous and next actions are
        // available.
        override fun hasPreviousMedia(): Boolean {
            return videoHistoryBackStack.isNotEmpty()
        }

        override fun hasNextMedia(): Boolean {
            return model.hasUpNext
        }
    }

    private val playerCallback = object : PlaybackGlue.PlayerCallback() {
        override fun onPlayCompleted(glue: PlaybackGlue?) {
            super.onPlayCompleted(glue)
            // Runs when the glue reports that the current media has finished.
            notifyVideoEnded()
        }
    }

    /**
     * Passes the model's startOver flag into the builder for every delivered video, including ones
     * loaded later through loadVideo.
     */
    private val videoInfoConsumer = Consumer<OttVideoInfo> { video ->
        startPlayback(video) { builder -> builder.startOver(model.startOver) }
    }

    /**
     * An error on the video info stream is logged and closes the fragment.
     */
    private val throwableConsumer = Consumer<Throwable> { error ->
        AnalyticsClient.logException(error)
        unrecoverableError()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        backgroundType = PlaybackSupportFragment.BG_LIGHT
        // Only clicks on items in the up-next row load a video; clicks on other rows are ignored.
        setOnItemViewClickedListener(BaseOnItemViewClickedListener<Any> { _, item, _, row ->
            if ((row as? ListRow)?.adapter == upNextAdapter) {
                (item as? Video)?.let { loadVideo(it.id) }
            }
        })

        // The subscription goes in videoInfoDisposables so that onStop clearing disposables does
        // not end it.
        model.videoInfoObservable.observeOn(AndroidSchedulers.mainThread())
            .subscribe(videoInfoConsumer, throwableConsumer)
            .addToContainer(videoInfoDisposables)

        setFragmentResultListeners()
    }

    /**
     * Inflates this fragment's own layout and nests the leanback playback view inside its
     * container frame.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_tv_playback, container, false)
        val playbackView = super.onCreateView(inflater, container, savedInstanceState)

        playbackView?.let { fr ->

            // Adds an own progress bar right below the playback controls dock
            val pbParent = fr.findViewById<View>(R.id.playback_controls_dock)
            // Runs only when the controls dock is found and the playback root can hold children.
            if (pbParent != null && fr is ViewGroup) {
                val pbParentIndex = fr.indexOfChild(pbParent)
                val progressBar = ProgressBar(fr.context, null, android.R.attr.progressBarStyleLarge)

                progressBar.layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER)
                progressBar.visibility = View.INVISIBLE

                // And we place the pb one index before the parent of controls
                fr.addView(progressBar, Math.max(0, pbParentIndex - 1))

                // The progress bar manager shows this one
                progressBarManager.setProgressBarView(progressBar)
            }
        }

        val videoInfoFrame = root.findViewById<FrameLayout>(R.id.tv_playback_fragment_container)
        videoInfoFrame?.addView(playbackView)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Needs the video_frame view, so it can only run after the view exists.
        setupTransportControls()

        (adapter as? ArrayObjectAdapter)?.let { adapter ->
            (adapter.presenterSelector as? ClassPresenterSelector)?.addClassPresenter(ListRow::class.java, NoShadowListRowPresenter())
        }

        // Items are matched by id and compared by equality, so only changed cards are rebound.
        model.upNextVideosLiveData.observe(viewLifecycleOwner) { upNext ->
            upNext?.let {
                upNextAdapter.setItems(it, object : DiffCallback<Video>() {
                    override fun areItemsTheSame(oldItem: Video, newItem: Video): Boolean = oldItem.id == newItem.id
                    override fun areContentsTheSame(oldItem: Video, newItem: Video): Boolean = oldItem == newItem
                })
                val rowAdapter = adapter as? ArrayObjectAdapter
                // An empty list removes the row. The row is appended only when the adapter holds
                // exactly one row, so a row count of 2, with up-next already present, adds
                // nothing.
                when {
                    upNextAdapter.size() == 0 -> {
                        rowAdapter?.remove(upNextListRow)
                    }
                    rowAdapter?.size() == 1 -> {
                        rowAdapter.add(rowAdapter.size(), upNextListRow)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The screen stays on only between onResume and onPause.
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        playbackControlsGlue?.let { glue ->
            if (!glue.isPlaying) {
                // Restores the saved position only when the glue is not already playing, and
                // tracks the result so it is cleared in onStop.
                glue.restorePositionAndStartPlayback()?.addTo(disposables)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onStop() {
        super.onStop()
        // Clears the pending Rx subscriptions before playback position is saved; the video info
        // subscription made in onCreate lasts until onDestroy.
        disposables.clear()
        // Saves the current position so onResume can restore it.
        playbackControlsGlue?.savePositionAndStopPlayback()
    }

    override fun onDestroy() {
        super.onDestroy()
        videoInfoDisposables.clear()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Runs once after returning from a gate: playback restarts when access is now granted, and
        // the fragment closes otherwise.
        if (!hidden && waitingGateResult) {
            waitingGateResult = false
            val itemContext = model.itemContext
            if (itemContext != null && AccessController.canWatch(itemContext)) {
                startPlayback(itemContext.item)
                upNextAdapter.notifyItemRangeChanged(0, upNextAdapter.size())
            } else {
                finishFragment()
            }
        }
    }

    override fun setControlsOverlayAutoHideEnabled(enabled: Boolean) {
        // Calls super only when the value actually changes.
        if (enabled != isControlsOverlayAutoHideEnabled) {
            super.setControlsOverlayAutoHideEnabled(enabled)
        }
    }

    /**
     * Left trigger at 0.6 with the latch clear rewinds once and sets the latch; further events do
     * nothing until both triggers read below 0.45, which clears it. Returns false only while a
     * trigger sits between the two thresholds or stays held.
     */
    fun onGenericMotionEvent(event: MotionEvent?): Boolean {
        val leftTrigger = event?.getAxisValue(MotionEvent.AXIS_LTRIGGER) ?: 0.0f
        val rightTrigger = event?.getAxisValue(MotionEvent.AXIS_RTRIGGER) ?: 0.0f
        return when {
            leftTrigger > GAMEPAD_TRIGGER_INTENSITY_ON && !gamepadTriggerPressed -> {
                playbackControlsGlue?.rewind()
                gamepadTriggerPressed = true
                true
            }
            rightTrigger > GAMEPAD_TRIGGER_INTENSITY_ON && !gamepadTriggerPressed -> {
                playbackControlsGlue?.fastForward()
                gamepadTriggerPressed = true
                true
            }
            leftTrigger < GAMEPAD_TRIGGER_INTENSITY_OFF && rightTrigger < GAMEPAD_TRIGGER_INTENSITY_OFF -> {
                gamepadTriggerPressed = false
                true
            }
            else -> {
                false
            }
        }
    }

    /**
     * Returns true only when the key was used to skip an ad, so the caller can consume the event.
     */
    fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // While an ad is playing and the controls are hidden, a confirm key clicks
        // the ad's skip button via JavaScript.
        val isAdSkipKeyPress = playbackControlsGlue?.let {
            it.isDisplayingAd() && !isControlsOverlayVisible && isConfirmKey(event)
        } == true
        if (isAdSkipKeyPress) {
            val adControlsContainer = playbackControlsGlue?.playerAdapter?.customAdControlsContainer
            // Only a WebView that is the first child of the ad container is used; otherwise
            // nothing is loaded.
            val webView = adControlsContainer?.let { fc -> fc.children().firstOrNull() as? WebView }
            webView?.loadUrl(CLICK_SKIP_BUTTON_WORKAROUND_JS)
        }
        return isAdSkipKeyPress
    }

    private fun setupTransportControls() {
        // Without the video frame, the fragment closes with the generic error toast.
        val videoFrame = view?.findViewById<FrameLayout>(R.id.video_frame) ?: run {
            unrecoverableError()
            return
        }

        val adapter = TvPlayerAdapter(videoFrame, playbackControlsInfoProvider)

        // The glue is created only once; if this runs again, the existing glue stays in place.
        if (playbackControlsGlue == null) {
            playbackControlsGlue = TvPlaybackControlGlue(videoFrame, playbackControlsListener, adapter).apply {
                addPlayerCallback(playerCallback)
                host = PlaybackSupportFragmentGlueHost(this@TvPlaybackFragment)
                host.isControlsOverlayAutoHideEnabled = true
                (playbackRowPresenter as? PlaybackTransportRowPresenter)?.secondaryProgressColor = Color.BLUE
                playWhenPrepared()
            }
        }
    }

    /**
     * Pauses playback, shows the track picker and resumes on dismiss only if playback was running
     * before. Label positions match currentOttTextTracks, so a picked index maps straight back to
     * a track.
     */
    private fun subtitlesPressed() {
        val currentTextTracks = playbackControlsGlue?.playbackInfo?.textTracks ?: return
        val currentOttTextTracks = playbackControlsGlue?.getTextTracks() ?: return

        val wasPlaying = playbackControlsGlue?.let { it.isPlaying } == true

        if (wasPlaying) {
            playbackControlsGlue?.pause()
        }

        val trackLabels = ArrayList<String>().apply {
            for (libraryTextTrack in currentOttTextTracks) {
                add(libraryTextTrack.label)
            }
        }

        // When no track is saved for this video, the first closed caption track is offered as the
        // default.
        val currentTrack = VHXApplication.preferences.getTextTrackId(
            model.currentVideoId,
            currentTextTracks,
            currentOttTextTracks.firstOrNull { it.isClosedCaption })
        // The index is -1 when the current track is not in the list.
        val currentTrackIndex = currentOttTextTracks.indexOfFirst { it.id == currentTrack }

        val subtitleSelectorFragment = TvSubtitlePickerFragment().apply {
            arguments = Bundle().apply {
                putInt("current_text_track_index", currentTrackIndex)
                putStringArrayList("text_track_array", trackLabels)
            }
            setSubtitleSelectedListener { index ->
                VHXApplication.preferences.setTextTrackId(model.currentVideoId, currentOttTextTracks.getOrNull(index)?.id)
                playbackControlsGlue?.selectTextTrack(index)
            }
            setOnDismissListener {
                if (wasPlaying) {
                    this@TvPlaybackFragment.playbackControlsGlue?.play()
                }
            }
        }

        // Added to the parent fragment manager inside the subtitle picker container.
        GuidedStepSupportFragment.add(parentFragmentManager, subtitleSelectorFragment, R.id.subtitle_picker_container)
    }

    private fun startPlayback(video: OttVideoInfo, block: ((PlaybackInfo.Builder) -> Unit)? = null) {
        // The optional block adjusts the PlaybackInfo builder, for example with a start position;
        // the result is cleared in onStop.
        playbackControlsGlue?.startPlayback(video, block)?.addTo(disposables)
    }

    private fun notifyVideoEnded() {
        val continuousPlaybackEnabled = VHXApplication.preferences.continuousPlayback
        // Advances only when the model has up-next videos and continuous playback is enabled;
        // otherwise the fragment closes.
        if (model.hasUpNext && continuousPlaybackEnabled) {
            playbackControlsGlue?.next()
        } else {
            finishFragment()
        }
    }

    private fun loadVideo(videoId: Long) {
        // Pushes the current id before loading, so the previous action can come back to it.
        videoHistoryBackStack.push(model.currentVideoId)
        model.loadVideo(videoId)
    }

    private fun finishFragment(@StringRes toastMessageRes: Int? = null) {
        parentFragmentManager.let {
            // The toast shows only when the back stack was actually popped.
            if (it.popBackStackAllowingStateLoss() && toastMessageRes != null) {
                VHXApplication.showToast(toastMessageRes)
            }
        }
    }

    /**
     * Logged in with sign-up disabled shows the expired message. Logged in for the free tier
     * returns without a gate. Logged in otherwise opens the subscription gate. Logged out with
     * sign-up disabled and no restore button opens sign-in; logged out for the free tier opens
     * sign-up; anything else opens the roadblock.
     */
    private fun showIasGateIfPossible(forFreeTier: Boolean) {
        val preferences = VHXApplication.preferences

        if (preferences.isLoggedIn && Branded.disableSignUp) {
            childFragmentManager.showSubscriptionExpiredMessage { finishFragment() }
            return
        }

        val gateFragment: GateFragment = when {
            preferences.isLoggedIn -> if (forFreeTier) return else SubscriptionGateFragment()
            Branded.disableSignUp && !Branded.hasRestoreButton -> AuthGateFragment.newInstance(AuthGateFragment.FirstStep.SIGN_IN, forFreeTier)
            forFreeTier -> AuthGateFragment.newInstance(AuthGateFragment.FirstStep.SIGN_UP, forFreeTier)
            else -> RoadblockGateFragment()
        }

        (activity as? TvHomeActivity)?.navigateToFragment(gateFragment)
        // The flag is set even when the activity cast fails; onHiddenChanged acts on it once this
        // fragment is shown again.
        waitingGateResult = true
    }

    private fun unrecoverableError() {
        finishFragment(R.string.general_content_load_title_error)
    }

    private fun isConfirmKey(keyEvent: KeyEvent?): Boolean {
        val keyCode = keyEvent?.keyCode
        // A null event gives a null key code, which matches none of these keys.
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                keyCode == KeyEvent.KEYCODE_ENTER ||
                keyCode == KeyEvent.KEYCODE_SPACE ||
                keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
    }

    private fun setFragmentResultListeners() {
        // Each result key from the concurrent viewing and manage devices dialogs maps to a single
        // action.
        childFragmentManager.setFragmentResultListener("concurrent_view", this) { _, bundle ->
            when (bundle.getString("concurrent_action_key")) {
                "action_try_again" -> {
                    model.currentVideoInfo?.let { video ->
                        startPlayback(video)
                    }
                    concurrentViewingDialog = null
                }
                "action_manage_devices" -> {
                    childFragmentManager.showTvManageDevicesDialog()
                }
                "action_cancel" -> {
                    finishFragment()
                }
                "manage_devices_cancel" -> {
                    // Shows the saved concurrent viewing dialog again; if none is kept, nothing is
                    // shown.
                    concurrentViewingDialog?.show(childFragmentManager, "ManageDevicesDialog")
                }
                "manage_devices_signed_out" -> {
                    val dialog = OttDialog.newInstance()
                        .showProgress()
                        .setOnCancelListener { finishFragment() }

                    // Revokes the other devices' tokens, showing a progress dialog on subscribe;
                    // success retries playback and failure closes the fragment. Cancelling the
                    // dialog also closes the fragment.
                    AccessApiClient.revokeOtherDevicesToken()
                        .doOnSubscribe { dialog.show(childFragmentManager) }
                        .subscribeBy(
                            onError = {
                                dialog.dismiss()
                                unrecoverableError()
                            },
                            onSuccess = {
                                dialog.dismiss()
                                model.currentVideoInfo?.let { video -> startPlayback(video) }
                            })
                        .addTo(disposables)
                }
            }
        }
    }
}
