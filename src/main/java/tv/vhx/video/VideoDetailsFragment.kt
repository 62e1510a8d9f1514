/*
 * Shows one video or live event in a player with a tabbed details pane, and moves that screen
 * between expanded, collapsed, fullscreen and dismissed layouts. The view model loads the item and
 * publishes a loading flag, a player view state and a details state as LiveData. Observers bound
 * in onViewCreated turn these into view changes. The model calls back through UiActions for
 * navigation, dialogs and layout changes. A main-thread Handler hides the transport controls after
 * a delay, and an OrientationManager together with onConfigurationChanged decides when phones go
 * fullscreen. Player, cast and picture-in-picture listeners are added when the view or PiP mode
 * starts and removed again, and setupTransportControls must run before anything reads the lateinit
 * playbackControlGlue.
 */
package tv.vhx.video

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.CalendarContract
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.annotation.VisibleForTesting
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE
import androidx.fragment.app.setFragmentResult
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.mediarouter.media.MediaRouter
import androidx.viewpager2.widget.ViewPager2
import com.valrebex.player.chromecast.SimpleCastManagerListener
import com.valrebex.player.core.SimpleVimeoVideoPlayerListener
import com.valrebex.player.core.TextTrack
import com.valrebex.player.extensions.onTapListener
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import java.util.concurrent.TimeUnit
import tv.vhx.ModalBaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.item.extractRealItem
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.response.ErrorResponse
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.billing.BillingViewModel
import tv.vhx.comment.CommentDetailFragment
import tv.vhx.comment.CommentsView
import tv.vhx.controllers.ItemActionsController
import tv.vhx.controllers.access.AccessController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.controllers.access.GateAction
import tv.vhx.databinding.FragmentVideoDetailBinding
import tv.vhx.databinding.VideoDetailsPlayerContainerBinding
import tv.vhx.dialog.showFileNotFoundError
import tv.vhx.dialog.showUnsupportedDrmError
import tv.vhx.extension.isInPictureInPictureMode
import tv.vhx.extension.debugLog
import tv.vhx.extension.onClick
import tv.vhx.home.HomeActivity
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationOptions
import tv.vhx.navigation.NavigationOptions.FULLSCREEN
import tv.vhx.navigation.NavigationOptions.TRAILER
import tv.vhx.navigation.NavigationTarget
import tv.vhx.routing.GateActionRouter
import tv.vhx.routing.ItemRouter
import tv.vhx.ui.dialog.SortItemsDialogFactory
import tv.vhx.ui.ItemActionsDialog
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Device
import tv.vhx.util.download.manager.DLManager
import tv.vhx.util.imaging.loadImage
import tv.vhx.util.ui.ViewCutoutInsetListener
import tv.vhx.video.metadata.MetadataSearchFragment
import tv.vhx.video.playback.VHXPlayerService
import tv.vhx.video.playback.VHXPlayerService.Reason
import tv.vhx.video.player.PlaybackControlGlue
import tv.vhx.video.player.PlaybackControlGlue.Action
import tv.vhx.video.player.PlayerView
import tv.vhx.video.player.PlayerView.PlaybackState

/**
 * The host must be a HomeActivity, because onCreate casts activity to it directly. Any other host
 * makes that cast throw. Closing through the close buttons or the dim background goes through
 * videoDetailsUiActions.close, so child fragments hear DISMISSED before the fragment is popped.
 */
class VideoDetailsFragment : ModalBaseFragment() {

    private val preferences = VHXApplication.preferences
    /**
     * The factory reads contextParent and isTrailer only when the view model is first created.
     * Arguments replaced later by loadVideoFromBundle do not change these two values in an
     * existing model. requireArguments throws if the fragment was built without the newInstance
     * helpers.
     */
    private val model: VideoDetailsViewModel by viewModels {
        VideoDetailsViewModel.Factory(
            contextParent = requireArguments().getParcelable(CONTEXT_PARENT_EXTRA),
            isTrailer = requireArguments().getBoolean(IS_TRAILER_EXTRA)
        )
    }
    /**
     * The shared billing object is passed to the model in onCreate.
     */
    private val billingViewModel = BillingViewModel
    /**
     * Tablets keep free rotation while casting. Phones are locked to portrait when a cast session
     * starts, and their orientation manager stays disabled in onResume while casting.
     */
    private val allowRotationWhenCasting = Device.isTablet()

    /**
     * The binding is nulled in onDestroyView so the fragment does not keep the view tree after it
     * is destroyed.
     */
    private var _detailsBinding: FragmentVideoDetailBinding? = null

    /**
     * checkNotNull makes any access outside the view lifecycle throw IllegalStateException rather
     * than act on a stale view.
     */
    @get:VisibleForTesting
    internal val detailsBinding: FragmentVideoDetailBinding
        get() = checkNotNull(_detailsBinding)

    /**
     * This is bound from a child of the details layout in onCreateView, so both bindings describe
     * one view tree.
     */
    private var _playerBinding: VideoDetailsPlayerContainerBinding? = null
    private val playerBinding: VideoDetailsPlayerContainerBinding
        get() = checkNotNull(_playerBinding)

    /**
     * Created in onViewCreated with the modal width. Expanding, collapsing or checking isCollapsed
     * before then throws, because the property is lateinit.
     */
    lateinit var constraints: VideoDetailConstraints

    /**
     * When the HUD is up and playing, a zero-delay fade hides the controls on the next message
     * turn, still subject to the handler's seeking, casting and popup checks. In any other case
     * the pending fade is cancelled and the controls are shown. Taps are ignored until the model
     * has published a player state.
     */
    private val onSingleTap = {
        val state = model.playerViewState.value
        if (state != null) {
            if (state.showHUD && state.playbackState == PlaybackState.PLAYING) {
                startPlaybackControlsFadeTimer(0)
            } else {
                stopPlaybackControlsFadeTimer()

                playbackControlGlue.showControls()
            }
        }
    }

    /**
     * While playing, a pending fade is cancelled during seeking, so the controls stay up while the
     * user drags. The hasMessages check stops each new PLAYING emission from pushing an already
     * scheduled 3000 ms fade further back.
     */
    private val playerViewStateObserver = Observer<PlayerView.State> { state ->
        when (state.playbackState) {
            PlaybackState.PLAYING -> {
                if (playbackControlGlue.isSeeking) {
                    stopPlaybackControlsFadeTimer()
                } else {
                    if (state.showHUD && !handler.hasMessages(START_FADE_OUT)) {
                        startPlaybackControlsFadeTimer(AUTO_HIDE_TIMER_AFTER_PLAYING_IN_MS)
                    }
                }
            }
            else -> {
                // In non-playing states the hidden controls are brought back and kept there by
                // cancelling the fade. This is skipped in picture-in-picture and while an error is
                // shown.
                if (!playbackControlGlue.isInPictureInPictureMode && !state.showHUD && state.error == null) {
                    playbackControlGlue.showControls()
                    stopPlaybackControlsFadeTimer()
                }
            }
        }

        // The close button also shows when there is an error, so the user can leave a failed
        // player even with the HUD hidden.
        playerBinding.videoCloseButton.isVisible = state.showHUD || state.error != null

        // The state reaches the player view only after the timers for this emission have been set.
        playerBinding.playerView.state = state
    }

    /**
     * Null states are ignored. When an error is present it is handled and binding stops there, so
     * the pager and collapsed bar keep their previous content.
     */
    private val videoDetailStateObserver = Observer<State> { state ->
        if (state == null) return@Observer
        state.error?.let {
            handleError(it)
            return@Observer
        }

        // Setup tabbed viewPager
        setupVideoPager(
            playbackSettingsViewState = state.playbackSettingsViewState,
            commentsViewState = state.commentsViewState
        )

        // Bind collapsed details view
        state.collapsedDetailsViewState?.let { collapsedDetailsViewState ->
            with(playerBinding) {
                // The collapsed bar is updated only when the state carries collapsed details.
                // Otherwise the previously bound title, subtitle and thumbnail stay.
                videoThumbnailCollapsed.loadImage(collapsedDetailsViewState.thumbnail)
                collapsedSubtitle.setText(collapsedDetailsViewState.subtitle)
                collapsedTitle.setText(collapsedDetailsViewState.title)
            }
        }
    }

    /**
     * Setting alpha back to 1 undoes a fade that an earlier load left at 0 or partway.
     */
    private val loadingObserver = Observer<Boolean> { isLoadingVideo ->
        if (isLoadingVideo) {
            detailsBinding.videoDetailLoading.isVisible = true
            detailsBinding.videoDetailLoading.alpha = 1.0f
        } else {
            // Each finished load sends one screen event before the overlay fades.
            sendScreenEvent()

            val loadingView = detailsBinding.videoDetailLoading
            // The overlay waits 300 ms, then fades over 300 ms, so it is gone about 600 ms after
            // loading ends.
            loadingView.animate()
                .alpha(0.0f)
                .setDuration(300)
                .setStartDelay(300)
                .withEndAction {
                    // INVISIBLE rather than GONE keeps the overlay's layout space while it is
                    // hidden.
                    loadingView.isInvisible = true
                }
                .start()
        }
    }

    /**
     * Handles delayed hiding of player's transport controls.
     */
    private val handler = object : Handler(Looper.getMainLooper()) {
        // A START_FADE_OUT message that arrives while seeking, casting or showing the
        // continuous-playback popup is dropped, not rescheduled. The controls then stay visible
        // until a later tap or state change starts another timer.
        override fun handleMessage(message: Message) {
            val controlsActive = !playbackControlGlue.isSeeking && !playbackControlGlue.playerAdapter.isCasting()
            // play controls are allowed to be fully visible while in continuousPlayback mode when autoplay info screen is displayed
            val allowControlsToAutoHide = controlsActive && model.playerViewState.value?.continuousPopupInfo == null

            if (message.what == START_FADE_OUT && allowControlsToAutoHide) {
                playbackControlGlue.hideControls()
            }
        }
    }

    private val videoPlayerListener = object : SimpleVimeoVideoPlayerListener {

        // This guards against a load that completes while the fragment is paused, which would
        // otherwise play in the background.
        override fun onVideoLoaded() {
            // pause playback if the video finished loading while the fragment is not resumed
            if (!isResumed) {
                playbackControlGlue.pause()
            }
        }

        override fun onVideoPlayerFinished() {
            // finish full screen mode when playback finishes and continuous playback is off
            if (isInFullscreen && !preferences.continuousPlayback) {
                exitFullscreenLayout()
            }
        }
    }

    /**
     * These callbacks keep the orientation setup in line with cast sessions. It is locked while a
     * session starts, and rotation handling resumes once loading succeeds, the session fails to
     * start, or it ends.
     */
    private val castManagerListener = object : SimpleCastManagerListener {
        override fun onSessionStarting() {
            if (allowRotationWhenCasting) {
                exitFullscreenLayout()
            } else {
                orientationManager.disable()
                setOrientation(SCREEN_ORIENTATION_PORTRAIT)
            }
        }

        override fun onVideoLoadingSuccess() {
            resumeOrientationManager()
        }

        override fun onSessionStartFailed() {
            resumeOrientationManager()
        }

        override fun onSessionEnded() {
            resumeOrientationManager()
        }

        private fun resumeOrientationManager() {
            // Check if trailer or not to disable auto orientation.
            // Disable only for the phones.
            if (!this@VideoDetailsFragment.isTrailer || Device.isTablet()) {
                context?.let { orientationManager.onResume(it) }
            }
        }
    }


    /**
     * This receiver is registered only while in picture-in-picture mode. The "media_control"
     * action toggles play/pause like the on-screen button.
     */
    private val pipActionsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "media_control") {
                playbackControlGlue.controlsListener.onPlayPausePressed()
            }

            // app is not being closed, so we need to update our Action menu -- pause or play button
            homeActivity?.updatePipParams()
        }
    }

    /**
     * The manager gets the application context and requests orientations through setOrientation,
     * which acts on this fragment's current activity. Its onResume and onPause calls are paired in
     * the lifecycle methods below.
     */
    private val orientationManager = OrientationManager(VHXApplication.context, ::setOrientation)

    private val videoDetailsUiActions = object : VideoDetailsViewModel.UiActions {
        // Children are notified before the pop, while they are still attached to
        // childFragmentManager.
        override fun close() {
            notifyUiStateChangeToChildFragments(VideoDetailUiStateListener.UiState.DISMISSED)
            parentFragmentManager.popBackStack()
        }

        // The EXPANDED constraints are applied and children notified first. The callback then runs
        // synchronously on the same turn.
        override fun expand(isExpandingSelectedVideo: Boolean, onExpanded: () -> Unit) {
            constraints.applyConstraints(detailsBinding.container, VideoDetailConstraints.State.EXPANDED)
            notifyUiStateChangeToChildFragments(VideoDetailUiStateListener.UiState.EXPANDED)
            onExpanded()
        }

        override fun navigateTo(target: NavigationTarget) {
            homeActivity?.navigateTo(target)
        }

        // The route is chosen by ItemRouter, with VIDEO_DETAIL as the source screen.
        override fun openDetails(item: Item) {
            navigateTo(ItemRouter(Screen.VIDEO_DETAIL).getTargetFor(ItemContext(item)))
        }

        override fun openCollectionDetails(collectionId: Long) {
            navigateTo(NavigationTarget.Collection(null, collectionId))
        }

        // Dismissing the comment detail reloads comments only when a back-stack entry was really
        // popped. If the pop failed because state was already saved, nothing is reloaded.
        override fun openCommentDetails(comment: Comment) {
            val fragment = CommentDetailFragment.newInstance(comment, getContextParent()) { action ->
                when (action) {
                    CommentDetailFragment.Action.Dismiss -> if (closeCommentDetailFragmentIfOpen()) model.updateComments()
                    is CommentDetailFragment.Action.RequestPermission -> model.onCommentAccessDenied()
                }
            }
            // The entry is added under CommentDetailFragment.TAG so
            // closeCommentDetailFragmentIfOpen can pop it inclusively by that name.
            childFragmentManager.beginTransaction()
                .add(R.id.comment_detail_container, fragment, CommentDetailFragment.TAG)
                .addToBackStack(CommentDetailFragment.TAG)
                .commit()
        }

        // The search shows over the tabs, so the details make way for it.
        override fun openMetadataSearch(metadata: SearchableMetadata) {
            // Navigation runs as the endAction, so the COLLAPSED constraints and child
            // notifications come first.
            collapse { navigateTo(NavigationTarget.MetadataSearch(metadata)) }
        }

        // A reminder is an event in the viewer's calendar at the time the live event is scheduled.
        override fun setReminder(itemContext: ItemContext<*>) {
            // Items that are not OttVideo make this a no-op.
            val video = itemContext.item as? OttVideo ?: return
            startActivity(Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI).apply {
                putExtra(CalendarContract.Events.TITLE, video.title)
                // With no scheduled time the begin-time extra is left out, and the calendar app's
                // default applies.
                video.scheduledAt?.let { putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, it.time) }
            })
        }

        // The dialog is kept so onPause can dismiss it. When it completes, the model rebuilds its
        // states to show any change the action made. With no context no dialog is shown and the
        // field becomes null.
        override fun showActionsDialog(itemContext: ItemContext<*>, actions: List<ItemActionsController.Action>, onAccessDenied: (AccessResult.AccessDenied) -> Unit) {
            itemActionDialog = context?.let {
                ItemActionsDialog.showActionsDialog(it,
                    actionsController = model.itemActionsController,
                    itemContext = itemContext,
                    completionHandler = { model.rebuildStates() }
                )
            }
        }

        override fun showSortItemsDialog(sortDialogState: SortItemsDialogFactory.State) {
            SortItemsDialogFactory.create(requireContext(), sortDialogState).show()
        }

        override fun showDeleteCommentErrorMessage(message: String?) {
            // A null server message falls back to the generic delete-error string.
            VHXApplication.showToast(message ?: getString(R.string.video_details_delete_comment_error_message))
        }

        override fun showReportSentMessage() {
            VHXApplication.showToast(R.string.video_details_report_sent_message)
        }

        override fun showPostCommentErrorMessage(message: String?) {
            // A null server message falls back to the generic comment-error string.
            VHXApplication.showToast(message ?: getString(R.string.video_details_comment_error_message))
        }

        // Collapsing turns off the modal layout so the collapsed bar is not drawn as a modal. The
        // endAction runs last, after children are notified.
        override fun collapse(endAction: () -> Unit) {
            constraints.applyConstraints(detailsBinding.container, VideoDetailConstraints.State.COLLAPSED)
            setUseModalLayout(false)
            notifyUiStateChangeToChildFragments(VideoDetailUiStateListener.UiState.COLLAPSED)
            endAction()
        }
    }

    private var wasPlayingBeforeCollapsing = false

    /**
     * Assigned as the last step of setupTransportControls, from the model's glue, so it outlives
     * view recreation.
     */
    private lateinit var playbackControlGlue: PlaybackControlGlue

    /**
     * Held so onPause can close an open dialog. It stays set after dismissal until the next dialog
     * replaces it.
     */
    @VisibleForTesting
    internal var itemActionDialog: ItemActionsDialog? = null

    override fun onDimBackgroundPressed() {
        videoDetailsUiActions.close()
    }

    /**
     * This comes from the model's player state, not from the applied constraints. It reads false
     * until a player state has been published.
     */
    private val isInFullscreen: Boolean
        get() = model.playerViewState.value?.isFullscreen == true

    /**
     * Live-event bundles never carry this flag, so it is always false for them.
     */
    private val isTrailer: Boolean
        get() = arguments?.getBoolean(IS_TRAILER_EXTRA, false) ?: false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        model.billingViewModel = billingViewModel
        (activity as HomeActivity).setOnTryAgainListener(onTryAgainListener)

        // The item load starts here, before any view exists. The observers bound in onViewCreated
        // pick up the result.
        loadVideoFromBundle(requireArguments())

        arguments?.let {
            // A recreated fragment whose model already reports fullscreen skips this. Otherwise
            // the orientation manager is disabled and landscape is forced, so the sensor cannot
            // undo the start in fullscreen.
            if (it.getBoolean(START_FULLSCREEN_EXTRA, false) && !isInFullscreen) {
                // The layout change is posted to the main thread, and its body touches the
                // bindings and constraints when it runs.
                enterFullscreenLayout()

                orientationManager.disable()
                setOrientation(SCREEN_ORIENTATION_USER_LANDSCAPE)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _detailsBinding = FragmentVideoDetailBinding.inflate(inflater, container, false)
        // The player container is bound from inside the details layout rather than inflated on its
        // own.
        _playerBinding = VideoDetailsPlayerContainerBinding.bind(detailsBinding.root.findViewById(R.id.video_player_container))

        // The details view is returned wrapped in the modal container, not on its own.
        return createModalContainer(inflater, detailsBinding.root, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set for the view's lifetime and cleared in onDestroyView, so the model only drives UI
        // while a view exists.
        model.uiActions = videoDetailsUiActions

        setupTransportControls()

        setupCollapsedDetailsViews()

        constraints = VideoDetailConstraints(view.context, getModalWidth())

        with(playerBinding) {
            // A one-second interval in milliseconds is passed to the onClick extension along with
            // the close action.
            videoCloseButton.onClick(TimeUnit.SECONDS.toMillis(1)) {
                videoDetailsUiActions.close()
            }
        }

        // model observers
        with(viewLifecycleOwner) {
            // These observers are bound to viewLifecycleOwner, so they stop when the view is
            // destroyed and the bindings they touch are nulled.
            model.isLoading.observe(this, loadingObserver)
            model.playerViewState.observe(this, playerViewStateObserver)
            model.videoDetailState.observe(this, videoDetailStateObserver)
        }

        // Both listeners are removed again in onDestroyView.
        VHXApplication.castManager?.addCastManagerListener(castManagerListener)
        VHXApplication.player.addVideoPlayerListener(videoPlayerListener)

        ViewCompat.setOnApplyWindowInsetsListener(
            playerBinding.videoCloseButton,
            ViewCutoutInsetListener(playerBinding.videoCloseButton)
        )

        // The route callback is added without flags here. onStart adds it again with discovery
        // requested.
        playbackControlGlue.addMediaRouteCallback()

        // After a purchase or unlock, the call-to-action buttons and comment permissions are
        // recomputed for the current item.
        AccessApiClient.unlockedProductIdsLiveData.observe(viewLifecycleOwner) {
            model.updateCallToActions()
            model.updateCommentsPermission()
        }
    }

    /**
     * Route discovery is requested for as long as the fragment is started. The call comes before
     * super.onStart.
     */
    override fun onStart() {
        // Add media route callback with discovery requested
        playbackControlGlue.addMediaRouteCallback(MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY)
        super.onStart()

        homeActivity?.apply {
            // PiP params get true on start and false on stop.
            updatePipParams(true)
        }
    }

    override fun onResume() {
        super.onResume()

        homeActivity?.let {
            // The cast playlist is cleared while this screen is in front. onPause fills it again
            // when a cast session is connected.
            it.setCastPlaylist(listOf())
            it.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

            if (isInFullscreen) {
                // Returning to a fullscreen screen hides the system bars again.
                setSystemBarsVisible(false)
            }
        }

        // Rotation handling resumes on tablets, or on phones that are not casting. Trailers skip
        // it and stay locked. Phones that are casting keep it disabled.
        if (allowRotationWhenCasting || !playbackControlGlue.playerAdapter.isCasting()) {
            // Check if trailer or not to disable auto orientation.
            if (!isTrailer) context?.let { orientationManager.onResume(it) }
        } else {
            orientationManager.disable()
        }
    }

    override fun onPause() {
        super.onPause()

        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        VHXApplication.castManager?.apply {
            // While connected, the model's current playlist snapshot is passed to the activity, so
            // casting can go on after this screen pauses.
            if (isConnected()) homeActivity?.setCastPlaylist(model.playlistAdapter.snapshot().items)
        }

        // Close the item actions dialog if it is visible.
        itemActionDialog?.dismiss()

        // The play state is saved on every pause, before the orientation manager pauses.
        model.savePlayState()

        context?.let { orientationManager.onPause(it) }
    }

    /**
     * The route callback is added again with no flags, without the discovery flag that onStart
     * passed.
     */
    override fun onStop() {
        playbackControlGlue.addMediaRouteCallback()

        super.onStop()

        homeActivity?.apply {
            updatePipParams(false)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Clearing all pending messages keeps a delayed fade from reaching the controls after the
        // view is gone.
        handler.removeCallbacksAndMessages(null)

        VHXApplication.castManager?.removeCastManagerListener(castManagerListener)

        // Each onViewCreated adds the glue's listeners again, so removing them here keeps them
        // from building up on the shared player.
        with(VHXApplication.player) {
            removeVideoPlayerListener(videoPlayerListener)
            removeVideoPlayerListener(playbackControlGlue.playerEventListener)
            removeVideoPlayerAdListener(playbackControlGlue.playerAdEventListener)
        }

        // The player view is detached from the glue's adapter. The glue itself stays in the model.
        playbackControlGlue.playerAdapter.removeVideoPlayer()
        // The try-again listener was set in onCreate.
        homeActivity?.removeOnTryAgainListener()
        playbackControlGlue.removeMediaRouteCallback()

        _detailsBinding = null

        model.uiActions = null
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)

        // The glue is told of the mode change before the receiver is registered or unregistered.
        playbackControlGlue.notifyPictureInPictureModeChanged(isInPictureInPictureMode)

        if (isInPictureInPictureMode) {
            // Register receiver for actions
            activity?.registerReceiver(pipActionsReceiver, IntentFilter("media_control"))
        } else {
            // Cancel previously registered receiver
            activity?.unregisterReceiver(pipActionsReceiver)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Portrait always leaves fullscreen, on every device. Landscape enters it only on phones.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            exitFullscreenLayout()
        } else if (Device.isPhone()) {
            // Enter full screen layout when orientation is updated to landscape.
            // Tablets have a separate code path for updating the layout and will leave it in its
            // current state.
            enterFullscreenLayout()
        }
    }

    @VisibleForTesting
    @Suppress("SourceLockedOrientationActivity")
    internal fun setOrientation(orientation: Int) {
        activity?.apply {
            requestedOrientation = orientation
        }
    }

    /**
     * Pad the transport controls, hide the status and navigation bars
     * and resize the VideoDetailsFrame so it is the size of the full screen
     */
    private fun enterFullscreenLayout() = AndroidSchedulers.mainThread().scheduleDirect {
        // 8 dp is converted to pixels. At a density of 2.0 this gives 16 px on the sides and 32 px
        // top and bottom, because vertical padding is doubled.
        val padding: Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics).toInt()

        playerBinding.playerView.controlsContainer.setPadding(padding, padding * 2, padding, padding * 2)

        // hide status and navigation bar
        setSystemBarsVisible(false)

        // resize video containers
        constraints.applyConstraints(detailsBinding.container, VideoDetailConstraints.State.FULL_SCREEN)

        // The modal frame is turned off so the player can fill the screen.
        setUseModalLayout(false)

        // The glue is notified last, once constraints and bars are settled.
        playbackControlGlue.notifyFullscreenStateChanged(true)
    }

    /**
     * Resize (go back to) normal size.
     * Remove padding from Transport Controls
     */
    private fun exitFullscreenLayout() = AndroidSchedulers.mainThread().scheduleDirect {
        // This removes the padding that enterFullscreenLayout added.
        playerBinding.playerView.controlsContainer.setPadding(0, 0, 0, 0)


        // show status and navigation bar
        setSystemBarsVisible(true)

        // restore the expanded constraints
        constraints.applyConstraints(detailsBinding.container, VideoDetailConstraints.State.EXPANDED)
        // only tablets use the modal layout
        setUseModalLayout(Device.isTablet())

        // The glue is notified after the layout is restored.
        playbackControlGlue.notifyFullscreenStateChanged(false)
    }

    private fun setSystemBarsVisible(visible: Boolean) {
        // With no insets controller for the root, the call does nothing.
        val controller = ViewCompat.getWindowInsetsController(detailsBinding.root) ?: return
        // Hidden bars can be swiped back in briefly.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        // hide system bars when not visible and we are not in picture in picture mode
        if (visible || isInPictureInPictureMode()) {
            controller.show(WindowInsetsCompat.Type.systemBars())
        } else {
            // API 30 and later hide bars through the controller. Older versions use the immersive
            // flags and FLAG_FULLSCREEN.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                controller.hide(WindowInsetsCompat.Type.systemBars())
            } else {
                activity?.apply {
                    @Suppress("DEPRECATION")
                    window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)

                    @Suppress("DEPRECATION")
                    window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
                }
            }
        }
    }

    /**
     * Returning true consumes the back press, and false lets the caller handle it. In fullscreen
     * only the orientation changes are undone here: trailers are not consumed and other videos
     * are.
     */
    override fun onBackPressed(): Boolean {
        if (isInFullscreen) {
            orientationManager.undoOrientationChanges()

            if (isTrailer) return false
        } else {
            when {
                // A collapsed screen expands rather than closing.
                constraints.isCollapsed -> {
                    videoDetailsUiActions.expand()
                }
                // An open comment detail is popped first, and the comment list is reloaded.
                closeCommentDetailFragmentIfOpen() -> {
                    model.updateComments()
                }
                else -> {
                    // Autoplay is used when the preference is on or the player is playing. Back is
                    // consumed when the model reports it moved to a previous item.
                    val autoPlayIsEnabled = preferences.autoplay || playbackControlGlue.playerAdapter.isPlaying()
                    val skippedToPrevious = model.skipPrevious(autoPlayIsEnabled)

                    if (!skippedToPrevious) {
                        (parentFragmentManager.findFragmentByTag("tv.vhx.video.metadata.MetadataSearchFragment") as? MetadataSearchFragment)?.refreshIfEmpty()

                        notifyUiStateChangeToChildFragments(VideoDetailUiStateListener.UiState.DISMISSED)
                        // Children hear DISMISSED, and false lets the caller pop this fragment.
                        return false
                    }
                }
            }
        }

        return true
    }

    override fun onAuthenticateStateChanged(isAuthenticated: Boolean) {
        // Auth changes can change access, so all states are rebuilt.
        model.rebuildStates()
    }

    /**
     * Only START_FADE_OUT messages are cleared. Other messages on the handler stay.
     */
    private fun stopPlaybackControlsFadeTimer() = handler.removeMessages(START_FADE_OUT)

    /**
     * Removing first keeps at most one pending fade, so each call restarts the countdown. A
     * timeout of 0 hides on the next message turn.
     */
    private fun startPlaybackControlsFadeTimer(fadeOutTimeout: Int) {
        handler.removeMessages(START_FADE_OUT)
        handler.sendEmptyMessageDelayed(START_FADE_OUT, fadeOutTimeout.toLong())
    }

    private fun setupCollapsedDetailsViews() {
        with(playerBinding) {
            // The close button closes, and both the thumbnail and the info area expand.
            collapsedCloseButton.setOnClickListener {
                videoDetailsUiActions.close()
            }

            videoThumbnailCollapsed.setOnClickListener {
                videoDetailsUiActions.expand()
            }

            collapsedInfoContainer.setOnClickListener {
                videoDetailsUiActions.expand()
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupTransportControls() {
        // The glue comes from the model, so it survives view recreation. This method attaches it
        // to the new views and the shared player.
        val playerGlue = model.playbackControlGlue

        with(VHXApplication.player) {
            addVideoPlayerListener(playerGlue.playerEventListener)
            addVideoPlayerAdListener(playerGlue.playerAdEventListener)
        }

        playerGlue.apply {
            setupPlayerView(playerBinding.playerView.videoContainer)
            setUpMediaRouteButton(playerBinding.playerView.castMediaButton)
            // Skips close any open comment detail and hide the keyboard before the model changes
            // item.
            actionCallback = { action ->
                when (action) {
                    Action.FullScreen -> onFullscreenButtonClicked()
                    // A tapped ad is forwarded as a click on the player view.
                    Action.AdTapped -> playerBinding.playerView.callOnClick()
                    Action.SkipPrevious -> {
                        closeCommentFragmentAndHideSoftKeyboard()
                        model.skipPrevious(true)
                    }
                    Action.SkipNext -> {
                        closeCommentFragmentAndHideSoftKeyboard()
                        model.skipNext()
                    }
                    Action.StartPlayback -> { model.startPlayback() }
                    is Action.RestartPlayback -> { model.restartPlayback(action.initialTimeCode) }
                    is Action.Subtitle -> {
                        // Inside apply, this refers to the glue, so the selected track goes to the
                        // glue's onTextTrackSelected.
                        showSubtitleDialog(action.selectedTextTrack, action.availableTextTracks, this::onTextTrackSelected)
                    }
                }
            }
        }

        playerBinding.playerView.setPlayerControlsListener(playerGlue.controlsListener)

        // The controls container and the player root get the same single and double tap handling.
        playerBinding.playerView.controlsContainer.onTapListener(
            onSingleTap = onSingleTap,
            onDoubleTap = {
                toggleScaleAndControlsVisibility()
            }
        )

        playerBinding.root.onTapListener (
            onSingleTap = onSingleTap,
            onDoubleTap = {
                toggleScaleAndControlsVisibility()
            }
        )

        // The lateinit field is set only here, after the listeners and callbacks are wired.
        playbackControlGlue = playerGlue
    }

    private fun onFullscreenButtonClicked() {
        // Tablets change orientation and layout together. USER frees rotation on exit.
        if (Device.isTablet()) {
            if (isInFullscreen) {
                setOrientation(SCREEN_ORIENTATION_USER)
                exitFullscreenLayout()
            } else {
                setOrientation(SCREEN_ORIENTATION_USER_LANDSCAPE)
                enterFullscreenLayout()
            }
        } else {
            if (isInFullscreen) {
                // Only set orientation to portrait and allow activity to be recreated. This triggers
                // onConfigurationChanged and a layout update.
                setOrientation(SCREEN_ORIENTATION_PORTRAIT)
            } else {
                // On phones only the orientation is requested. The layout follows in
                // onConfigurationChanged.
                setOrientation(SCREEN_ORIENTATION_USER_LANDSCAPE)
            }
        }
    }

    private fun closeCommentFragmentAndHideSoftKeyboard() {
        val closedCommentFragment = closeCommentDetailFragmentIfOpen()

        if (closedCommentFragment) {
            // After a comment detail is popped, the pager adapter is cleared, so the next details
            // state rebuilds the pager through the initial-setup path. The page reset and keyboard
            // hide are skipped.
            detailsBinding.viewPager.adapter = null
            return
        }

        // Go back to the first page
        detailsBinding.viewPager.currentItem = 0

        // Hide keyboard if shown
        activity?.currentFocus?.let {
            (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    /**
     * A double tap changes the video scale type only in fullscreen. Otherwise it acts like a
     * single tap.
     */
    private fun toggleScaleAndControlsVisibility() {
        if (isInFullscreen) {
            VHXApplication.player.toggleScaleType()
        } else {
            onSingleTap.invoke()
        }
    }

    private fun showSubtitleDialog(
        selectedTextTrack: TextTrack?,
        availableTextTracks: List<TextTrack>,
        onTextTrackSelected: ((TextTrack?) -> Unit)
    ) {
        // Without a loaded video id no dialog is shown.
        val videoId = model.videoContext.value?.item?.id ?: return
        // The list is "Disable" followed by each track label, so option index = track index + 1.
        val options = mutableListOf(VHXApplication.getString(R.string.video_player_dialog_select_subtitle_disable_option_text)).apply {
            addAll(availableTextTracks.map { it.label })
        }

        val ccTextTrack = availableTextTracks.firstOrNull { it.isClosedCaption }
        // The stored track id is looked up for this video, given the available tracks and the
        // first closed-caption track.
        val selectedTrackId = preferences.getTextTrackId(
            videoId,
            availableTextTracks,
            ccTextTrack
        )

        // The first track matching the stored id, or the player's selected label ignoring case, is
        // checked. With tracks [en, fr] and a stored fr id, index 1 + 1 = 2 checks "fr". With no
        // match, -1 + 1 = 0 checks "Disable".
        val trackToCheck = availableTextTracks.indexOfFirst {
            it.id == selectedTrackId || it.label.equals(selectedTextTrack?.label, ignoreCase = true)
        } + 1 // adjust for the extra "Disable" option

        val builder = AlertDialog.Builder(requireContext(), R.style.ThemedDialog).apply {
            setTitle(R.string.video_player_dialog_select_subtitle_title_text)
            // Choosing option 0 gives getOrNull(-1), which is null, so subtitles are turned off.
            setSingleChoiceItems(options.toTypedArray(), trackToCheck) { dialog, checkedItem ->
                onTextTrackSelected.invoke(availableTextTracks.getOrNull(checkedItem - 1))
                dialog.dismiss()

                // In landscape the system bars are hidden again after a choice is made.
                if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setSystemBarsVisible(false)
                }
            }
        }
        builder.show()
    }

    private val onTryAgainListener = object : OnTryAgainListener {
        override fun onTryPlayAgain() {
            // Try-again from the activity restarts playback through the model.
            model.startPlayback()
        }
    }

    /**
     * Each player reason maps to one response. Reasons not listed here do nothing.
     */
    private fun handleError(error: VHXPlayerService.Reason) {
        when {
            // The concurrent-viewing limit is reported to the parent through a fragment result.
            error is Reason.ConcurrentLimitExceeded -> {
                showConcurrentViewingDialog(error.errorResponse)
            }
            error == Reason.FileNotFound -> {
                // The two callbacks re-download or stop the download of the current item. Without
                // a loaded item they do nothing.
                showFileNotFoundError(
                    this,
                    {
                        model.videoContext.value?.item?.let { DLManager.reDownload(it.id) }
                    }, {
                        model.videoContext.value?.item?.let { DLManager.stop(it.id) }
                    })
            }
            error == Reason.UnsupportedDrmLicense -> {
                showUnsupportedDrmError(this)
            }
            error is Reason.Unauthorized -> {
                model.onWatchAccessDenied()
            }
            error == Reason.Unknown -> {
                // The reason's message is shown as text, which reads "null" when it has none.
                VHXApplication.showToast(error.message.toString())
            }
            error == Reason.VideoNotFound -> {
                // Under a product parent, the missing video becomes a purchase gate for the
                // current context, and the user is routed to that gate's target. Any other parent
                // gets a generic toast and a back press.
                when (getContextParent()) {
                    is ContextParent.Product -> {
                        model.videoContext.value?.let {
                            GateAction.Factory(BrandInteractor.siteApiClient)
                                    .from(AccessResult.AccessDenied.RequiresPurchase(it))
                                    .map { action ->
                                        GateActionRouter(Screen.VIDEO_DETAIL).getTargetFor(action)
                                    }
                                    .subscribeBy { navTarget ->
                                        videoDetailsUiActions.navigateTo(navTarget)
                                    }
                        }
                    }
                    else -> {
                        VHXApplication.showToast(R.string.video_player_playback_generic_message_error)
                        activity?.onBackPressed()
                    }
                }
            }
        }
    }

    /**
     * The orientation is restored first. Non-trailer playback is removed from the player before
     * the result is sent.
     */
    private fun showConcurrentViewingDialog(errorResponse: ErrorResponse) {
        orientationManager.undoOrientationChanges()

        if (!isTrailer) {
            VHXApplication.player.removeVideoPlayer()
        }

        val args = bundleOf(
            "concurrent_action_key" to "device_count",
            "video_id" to model.videoContext.value?.item?.id,
            "is_trailer" to isTrailer,
            "source_tag" to tag
        )

        // The device count is added only when the error response carries a limit.
        errorResponse.details?.limit?.let {
            args.putInt("device_count", it)
        }

        // The parent listens under "concurrent_view" and gets this fragment's tag as source_tag.
        setFragmentResult("concurrent_view", args)
    }

    /**
     * This comes from the loaded video context, not from the arguments, so it is null until a
     * video is loaded.
     */
    internal fun getContextParent(): ContextParent? = model.videoContext.value?.parent

    internal fun sendScreenEvent() {
        // A LiveEvent real item is reported as LIVE_EVENT, any other as VIDEO_DETAIL. The id sent
        // is the real item's id.
        model.videoContext.value?.item?.let { item ->
            item.extractRealItem().let { realItem ->
                val screen = when (realItem) {
                    is LiveEvent -> Screen.LIVE_EVENT
                    else -> Screen.VIDEO_DETAIL
                }

                // A collection id is sent only when the parent is a collection.
                val collectionId = (getContextParent() as? ContextParent.Collection)?.id
                // The product id is the parent product's id, else the first unlocked product, else
                // the first product, else null. With productIds [5, 9] and only 9 unlocked, 9 is
                // sent.
                val productId = (getContextParent() as? ContextParent.Product)?.id
                    ?: item.productIds?.firstOrNull { AccessController.isProductUnlocked(it) }
                    ?: item.productIds?.firstOrNull()

                AnalyticsClient.sendScreenEvent(screen, collectionId, realItem.id, productId)
            }
        }
    }

    /**
     * Only child fragments that implement VideoDetailUiStateListener are notified. Others are
     * skipped.
     */
    internal fun notifyUiStateChangeToChildFragments(uiState: VideoDetailUiStateListener.UiState) {
        childFragmentManager.fragments.forEach { fragment ->
            if (fragment is VideoDetailUiStateListener) fragment.onVideoDetailUiStateChanged(uiState)
        }
    }

    private fun setupVideoPager(playbackSettingsViewState: PlaybackSettingsView.State, commentsViewState: CommentsView.State? = null) {
        // Playback settings is always tab 0. Comments is tab 1, and only when a comments state is
        // present.
        val tabs = mutableListOf<VideoDetailTab>().apply {
            add(
                VideoDetailTab.PlaybackSettingsTab(
                    playbackSettingsViewState
                )
            )

            commentsViewState?.let {
                add(VideoDetailTab.CommentsTab(commentsViewState))
            }
        }

        // The current page is read before any change, so it can be selected again afterwards.
        val currentPageIndex = detailsBinding.viewPager.currentItem
        val previousPagerAdapter = detailsBinding.viewPager.adapter as? VideoPagerAdapter

        // Update tabs in place
        if (previousPagerAdapter != null) {
            val previousTabs = previousPagerAdapter.detailTabs
            val newTabs = tabs
            previousPagerAdapter.detailTabs = newTabs

            // Only the comments tab comes and goes, so a change in count is always at index 1.
            // Going from 1 to 2 tabs inserts there, and 2 to 1 removes there.
            if (previousTabs.size == newTabs.size) {
                previousPagerAdapter.notifyItemRangeChanged(0, newTabs.size)
            } else if (previousTabs.size < newTabs.size) {
                // we use insert/removed as opposed to range update because comments tab should be inserted
                // and removed with animation
                previousPagerAdapter.notifyItemInserted(1)
            } else {
                previousPagerAdapter.notifyItemRemoved(1)
            }

            // Update included items as well
            detailsBinding.viewPager.adapter?.notifyDataSetChanged()

            // Save currently selected page
            detailsBinding.tabLayout.configureTabs(
                detailTabs = newTabs,
                positionToSelect = currentPageIndex
            )
        } else {
            // Initially setup viewPager
            detailsBinding.viewPager.apply {
                // First build: the tab layout is synced and configured before the adapter is set.
                val pagerAdapter = VideoPagerAdapter().apply {
                    detailTabs = tabs
                }

                detailsBinding.tabLayout.syncWith(detailsBinding.viewPager)
                detailsBinding.tabLayout.configureTabs(
                    detailTabs = pagerAdapter.detailTabs,
                    positionToSelect = currentPageIndex
                )

                adapter = pagerAdapter

                // While the pager is dragged, the keyboard is hidden through the view's insets
                // controller.
                registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                    override fun onPageScrollStateChanged(state: Int) {
                        if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                            // Hide keyboard when dragging pager
                            view?.let {
                                ViewCompat.getWindowInsetsController(it)
                                    ?.hide(WindowInsetsCompat.Type.ime())
                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * Replaces the fragment's arguments and loads whatever they name. A non-zero live event id
     * wins over the video id, and missing extras read as 0. With current item 42, args naming 42
     * load nothing, while 43 loads 43.
     */
    fun loadVideoFromBundle(args: Bundle) {
        arguments = args

        val liveEventIdExtra = requireArguments().getLong(LIVE_EVENT_ID_EXTRA)
        val videoIdExtra = requireArguments().getLong(VIDEO_ID_EXTRA)

        val currentItemId = model.videoContext.value?.item?.id
        if (liveEventIdExtra != 0L) {
            if (currentItemId == null || liveEventIdExtra != currentItemId) model.loadLiveEvent(liveEventIdExtra)
        } else if (currentItemId == null || videoIdExtra != currentItemId) {
            model.loadVideo(videoIdExtra)
        }

        // Make sure we are expanded if collapsed and we are selecting a new video
        lifecycleScope.launchWhenStarted {
            if (constraints.isCollapsed) videoDetailsUiActions.expand(isExpandingSelectedVideo = (videoIdExtra == model.videoContext.value?.item?.id))
        }
    }

    /**
     * @return true if comment details was popped from the back stack; otherwise false
     */
    private fun closeCommentDetailFragmentIfOpen(): Boolean {
        // popBackStackImmediate throws IllegalStateException once state is saved. That case is
        // logged and reported as false, meaning nothing was closed.
        return try {
            childFragmentManager.popBackStackImmediate(CommentDetailFragment.TAG, POP_BACK_STACK_INCLUSIVE)
        } catch (e: IllegalStateException) {
            debugLog("Attempting to popBackStackImmediate() after onSaveInstanceState()")
            e.printStackTrace()
            false
        }
    }

    /**
     * Implemented by onTryAgainListener and handed to the activity in onCreate.
     */
    interface OnTryAgainListener {
        fun onTryPlayAgain()
    }

    /**
     * Sent to child fragments on expand, collapse and dismissal.
     */
    interface VideoDetailUiStateListener {
        enum class UiState {
            COLLAPSED, DISMISSED, EXPANDED
        }

        fun onVideoDetailUiStateChanged(currentState: UiState)
    }

    /**
     * Default state: loading, with no comments, no collapsed bar and no error. A non-null error
     * makes the details observer handle it and skip binding.
     */
    data class State(
        val playbackSettingsViewState: PlaybackSettingsView.State = PlaybackSettingsView.State(),
        val commentsViewState: CommentsView.State? = null,
        val collapsedDetailsViewState: VideoDetailsViewModel.CollapsedDetailsViewState? = null,
        val isLoadingVideo: Boolean = true,
        val error: Reason? = null
    )

    companion object {
        const val TAG = "tv.vhx.video.VideoDetailsFragment"

        /**
         * Public so callers can refer to the video id key. The live-event and other keys are
         * private.
         */
        const val VIDEO_ID_EXTRA = "videoId"

        private const val LIVE_EVENT_ID_EXTRA = "liveEventIdExtra"
        private const val START_FULLSCREEN_EXTRA = "startFullscreen"

        /**
         * Controls hide 3000 ms after playing starts with the HUD up.
         */
        private const val AUTO_HIDE_TIMER_AFTER_PLAYING_IN_MS = 3000
        /**
         * The only message code the fade handler reacts to.
         */
        private const val START_FADE_OUT = 1

        private const val CONTEXT_PARENT_EXTRA = "contextParent"
        private const val IS_TRAILER_EXTRA = "isTrailer"

        /**
         * A trailer always starts fullscreen. With options (TRAILER) both flags are true, and with
         * (FULLSCREEN) only startFullscreen is.
         */
        fun newInstance(
            videoId: Long,
            contextParent: ContextParent? = null,
            vararg options: NavigationOptions
        ): VideoDetailsFragment = VideoDetailsFragment().apply {
            val isTrailer = options.contains(TRAILER)
            val startFullscreen = options.contains(FULLSCREEN) || isTrailer

            arguments = bundleOf(
                VIDEO_ID_EXTRA to videoId,
                CONTEXT_PARENT_EXTRA to contextParent,
                START_FULLSCREEN_EXTRA to startFullscreen,
                IS_TRAILER_EXTRA to isTrailer
            )
        }

        /**
         * The caller's parent is wrapped in ContextParent.LiveEvent. No video id or trailer flag
         * is stored, so loadVideoFromBundle takes the live-event branch.
         */
        fun newInstanceForLiveEvent(
            liveEventId: Long,
            contextParent: ContextParent?,
            vararg options: NavigationOptions
        ): VideoDetailsFragment = VideoDetailsFragment().apply {
            val startFullscreen = options.contains(FULLSCREEN)

            arguments = bundleOf(
                LIVE_EVENT_ID_EXTRA to liveEventId,
                CONTEXT_PARENT_EXTRA to ContextParent.LiveEvent(
                    liveEventId,
                    contextParent
                ),
                START_FULLSCREEN_EXTRA to startFullscreen
            )
        }
    }
}
