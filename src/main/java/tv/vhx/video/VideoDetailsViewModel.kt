/*
 * Drives a video details screen: it loads one video, or the latest video of a live event, and
 * turns it into LiveData view states, a paged up-next list and player start-up. The entry point is
 * loadVideo, which disposes the previous video's work, fetches the video (falling back to the
 * offline store), builds the header, comments and collapsed-details states, then either starts
 * playback or preloads playback info into the shared PlaybackControlGlue. Playback info comes from
 * a completed download when one is usable and from the remote API otherwise, and is combined with
 * a resume timecode. Small LiveData pieces are merged upward through MediatorLiveData chains into
 * videoDetailState, which the fragment observes. A stack of previously shown video ids backs
 * skipPrevious, and every UI side effect goes through the nullable uiActions callback.
 */
package tv.vhx.video

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.text.SpannableString
import androidx.annotation.StringRes
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.viewModelScope
import androidx.paging.LoadState
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.room.EmptyResultSetException
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.SimpleVimeoVideoPlayerListener
import com.valrebex.player.ott.api.OttClient
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttStreamProvider
import com.valrebex.player.ott.models.video.OttVideo
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.Stack
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import retrofit2.HttpException
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.item.getDescriptionHtml
import tv.vhx.api.models.item.getListThumbnailOrBlank
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.live.LiveEventVideo
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.isFromCastlabs
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.billing.BillingViewModel
import tv.vhx.collection.VHXListItemHolder
import tv.vhx.comment.CommentsView
import tv.vhx.controllers.CommentsController
import tv.vhx.controllers.ItemActionsController
import tv.vhx.controllers.access.AccessController
import tv.vhx.controllers.access.AccessResult.AccessDenied
import tv.vhx.controllers.access.GateAction
import tv.vhx.extension.debugLog
import tv.vhx.extension.isGeoBlockingException
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationTarget
import tv.vhx.routing.CallToActionRouter
import tv.vhx.routing.GateActionRouter
import tv.vhx.ui.dialog.SortItemsDialogFactory
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.ItemDetailsView
import tv.vhx.ui.item.action.CallToAction
import tv.vhx.ui.item.action.CallToActionButton
import tv.vhx.ui.item.action.CallToActionContainer
import tv.vhx.ui.item.action.CallToActionFactory
import tv.vhx.ui.item.description.ItemDescriptionView
import tv.vhx.ui.item.header.ItemHeaderView
import tv.vhx.ui.item.header.ItemHeaderViewStateFactory
import tv.vhx.ui.item.playlist.PlaylistAdapter
import tv.vhx.ui.item.playlist.PlaylistView
import tv.vhx.util.download.ConnectivityHelper
import tv.vhx.util.download.manager.offlineContentApi
import tv.vhx.video.playback.VHXPlayerService
import tv.vhx.video.playback.VHXPlayerService.Reason
import tv.vhx.video.player.PlaybackControlGlue
import tv.vhx.video.player.PlayerAdapter
import tv.vhx.video.player.PlayerView

class VideoDetailsViewModel(val contextParent: ContextParent?, val isTrailer: Boolean) : ViewModel() {

    companion object {
        /**
         * Passed to retry(), so the remote video fetch is attempted at most twice in total.
         */
        private const val VIDEO_INFO_FETCH_RETRY_COUNT: Long = 1
        /**
         * In seconds; loadPlaybackInfo applies this timeout only when the player is not already on
         * the requested video and the video is not live.
         */
        private const val START_LOCAL_PLAYBACK_TIMEOUT: Long = 15
        /**
         * Longer than the local timeout because it is chosen while the player adapter reports
         * casting.
         */
        private const val START_CAST_PLAYBACK_TIMEOUT: Long = 25
        const val TAG: String = "VideoDetailsViewModel"
    }

    /**
     * Resolved once, at construction, so the instance keeps this client for its whole life.
     */
    private val siteApiClient: VimeoOTTApiClient.SiteApiClient = BrandInteractor.siteApiClient
    private val callToActionRouter = CallToActionRouter(Screen.VIDEO_DETAIL)
    private val gateActionRouter = GateActionRouter(Screen.VIDEO_DETAIL)
    private val preferences = VHXApplication.preferences
    /**
     * Holds the Rx subscriptions; loadVideo clears it first, so the previous video's pending
     * fetches, call-to-action requests and playback starts are disposed before new ones begin.
     */
    private val compositeDisposable = CompositeDisposable()
    /**
     * Kept so the listener can be detached from the application-wide player before a new one is
     * added and in onCleared; without that, listeners would pile up on the shared player.
     */
    private var videoWatchedPlayerListener: VideoWatchedPlayerListener? = null
    /**
     * Ids of videos left through playlist selection or skipNext; skipPrevious pops it, and
     * mediaInfoProvider reports a previous item while it is non-empty.
     */
    private val videoHistoryBackStack = Stack<Long>()
    /**
     * The current paging collection; configurePlaylistAdapter cancels it before starting a new
     * pager, so two pagers never submit to the one adapter.
     */
    private var playlistPagerJob: Job? = null

    /**
     * Both flags start true, so isLoading reports loading until the up-next list and the
     * call-to-action buttons have each finished at least once.
     */
    private val _isLoadingUpNext = MutableLiveData(true)
    private val _isLoadingCallToAction = MutableLiveData(true)

    /**
     * Recomputed from both flags whenever either changes; for example, up next done (false) with
     * call-to-actions still pending (true) yields true.
     */
    val isLoading: MediatorLiveData<Boolean> = MediatorLiveData<Boolean>().apply {
        value = true
        addSource(_isLoadingUpNext) { updateIsLoading(this) }
        addSource(_isLoadingCallToAction) { updateIsLoading(this) }
    }

    /**
     * Null until the first successful load, so most handlers below check it and do nothing before
     * then.
     */
    private val _videoContext = MutableLiveData<ItemContext<OttVideo>>()
    val videoContext: LiveData<ItemContext<OttVideo>> = _videoContext

    val playlistAdapter = PlaylistAdapter()

    private val _playerViewState = MutableLiveData(PlayerView.State())
    /**
     * distinctUntilChanged passes on only states that differ, so equal copies written by the glue
     * do not re-trigger observers.
     */
    val playerViewState: LiveData<PlayerView.State> = _playerViewState.distinctUntilChanged()

    private val _itemDetailsViewState = MutableLiveData(ItemDetailsView.State())

    /**
     * Seeded with the adapter and item handler; each new video context recomputes the header title
     * and sort button.
     */
    private val _playlistViewState = MediatorLiveData<PlaylistView.State>().apply {
        value = PlaylistView.State(onItemAction = { onPlaylistAction(it) }, adapter = playlistAdapter)
        addSource(_videoContext) { updatePlaylistHeader(this, it) }
    }

    /**
     * Null means the comments section is hidden, which buildCommentsViewState sets when the video
     * has comments disabled.
     */
    private val _commentsViewState = MutableLiveData<CommentsView.State?>(null)
    private var commentsController: CommentsController? = null

    /**
     * Kept across dialog openings so the dialog shows the last chosen ordering; only
     * onSortItemsOrderingChanged replaces it.
     */
    private var sortDialogState = SortItemsDialogFactory.State(
        orderings = listOf(
            SortItemsDialogFactory.Ordering.Default,
            SortItemsDialogFactory.Ordering.ScheduledDate,
            SortItemsDialogFactory.Ordering.Alphabetical
        ),
        onOrderingChanged = { onSortItemsOrderingChanged(it) }
    )

    /**
     * Thumbnail, title and season or episode subtitle for the collapsed details bar; empty strings
     * until a video has loaded.
     */
    data class CollapsedDetailsViewState(
        val thumbnail: String = "",
        val title: String = "",
        val subtitle: String = ""
    )

    private val _collapsedDetailsViewState = MutableLiveData(CollapsedDetailsViewState())

    /**
     * The initial value reads the already seeded values of two properties declared above; moving
     * this above them would make the !! fail during construction. Each source then replaces only
     * its own slice through copy.
     */
    private val _playbackSettingsViewState = MediatorLiveData<PlaybackSettingsView.State>().apply {
        value = PlaybackSettingsView.State(
            detailsViewState = _itemDetailsViewState.value!!,
            upNextListState = _playlistViewState.value!!
        )
        addSource(_itemDetailsViewState.distinctUntilChanged()) { value = value?.copy(detailsViewState = it) }
        addSource(_playlistViewState) { value = value?.copy(upNextListState = it) }
    }

    /**
     * Top of the chain, built the same way as the playback settings state; the error field is not
     * fed by a source but written directly by startPlayback and loadVideo. As with any
     * MediatorLiveData, sources propagate only while this has an active observer.
     */
    private val _videoDetailState = MediatorLiveData<VideoDetailsFragment.State>().apply {
        value = VideoDetailsFragment.State(
            playbackSettingsViewState = _playbackSettingsViewState.value!!,
            commentsViewState = _commentsViewState.value,
            collapsedDetailsViewState = _collapsedDetailsViewState.value
        )
        addSource(_playbackSettingsViewState) { value = value?.copy(playbackSettingsViewState = it) }
        addSource(_commentsViewState) { value = value?.copy(commentsViewState = it) }
        addSource(_collapsedDetailsViewState) { value = value?.copy(collapsedDetailsViewState = it) }
    }
    val videoDetailState: LiveData<VideoDetailsFragment.State> = _videoDetailState

    val itemActionsController = ItemActionsController { Screen.VIDEO_DETAIL }

    interface UiActions {
        fun openDetails(item: Item)
        fun openCollectionDetails(collectionId: Long)
        fun openCommentDetails(comment: Comment)
        fun openMetadataSearch(metadata: SearchableMetadata)
        fun navigateTo(navigationTarget: NavigationTarget)
        fun setReminder(itemContext: ItemContext<*>)
        fun showActionsDialog(itemContext: ItemContext<*>, actions: List<ItemActionsController.Action>, onAccessDenied: (AccessDenied) -> Unit)
        fun showSortItemsDialog(sortDialogState: SortItemsDialogFactory.State)
        fun showDeleteCommentErrorMessage(message: String?)
        fun showReportSentMessage()
        fun showPostCommentErrorMessage(message: String?)
        fun close()
        fun expand(dispatchScreenEvent: Boolean = true, endAction: () -> Unit = {})
        fun collapse(endAction: () -> Unit = {})
    }

    /**
     * Lets the glue ask about next and previous media without holding the list: next exists while
     * the up-next adapter has any item, previous while the history stack is non-empty.
     */
    private val mediaInfoProvider = object : PlaybackControlGlue.MediaInfoProvider {
        override val isTrailer get() = this@VideoDetailsViewModel.isTrailer
        override fun hasNextMedia() = playlistAdapter.itemCount > 0
        override fun hasPreviousMedia() = videoHistoryBackStack.isNotEmpty()
    }
    /**
     * Lazy, so the adapter around the application player is made only on first use; the glue
     * writes player state straight into _playerViewState.
     */
    val playbackControlGlue: PlaybackControlGlue by lazy { PlaybackControlGlue(PlayerAdapter(VHXApplication.player), _playerViewState, mediaInfoProvider) }

    /**
     * Set by the hosting screen; every call uses a safe call, so while it is null, navigation,
     * dialogs and close requests are dropped.
     */
    var uiActions: UiActions? = null

    var billingViewModel: BillingViewModel? = null

    /**
     * The player is application-wide and outlives this view model, so the watched listener has to
     * be removed here as well as disposing the remaining Rx work.
     */
    override fun onCleared() {
        super.onCleared()
        compositeDisposable.clear()
        videoWatchedPlayerListener?.also { VHXApplication.player.removeVideoPlayerListener(it) }
    }

    private fun updateIsLoading(target: MediatorLiveData<Boolean>) {
        // A flag whose value is null counts as not loading.
        target.value = listOf(_isLoadingUpNext, _isLoadingCallToAction).any { it.value == true }
    }

    /**
     * The episode number is added only inside the season branch, so an episode with no season
     * number gets an empty subtitle; season 2 episode 5 yields both formatted parts joined by ",
     * ". It uses postValue, so it can be called from any thread.
     */
    private fun buildCollapsedDetailsViewState(itemContext: ItemContext<OttVideo>) {
        val item = itemContext.item
        val subtitleData = mutableListOf<String>()
        item.metadata?.season?.number?.let {
            subtitleData.add(VHXApplication.getString(R.string.general_item_detail_season_number_suffix_text).format(it))
            item.metadata?.season?.episodeNumber?.let {
                subtitleData.add(VHXApplication.getString(R.string.general_item_detail_episode_number_suffix_text).format(it))
            }
        }

        _collapsedDetailsViewState.postValue(
            CollapsedDetailsViewState(
                thumbnail = item.getListThumbnailOrBlank(),
                title = item.title ?: "",
                subtitle = subtitleData.joinToString(),
            )
        )
    }

    /**
     * Runs on the main thread because it assigns value directly. The description starts expanded
     * when comments are off or nothing is up next, and the new state carries no call-to-action
     * buttons until loadCallToActions, started last, copies them into it.
     */
    private fun buildItemDetailsViewState(itemContext: ItemContext<OttVideo>) = AndroidSchedulers.mainThread().scheduleDirect {
        val item = itemContext.item
        val headerViewState = ItemHeaderViewStateFactory.from(itemContext) { onItemHeaderAction(it) }
        val descriptionViewState = ItemDescriptionView.State(
            description = SpannableString(item.getDescriptionHtml()),
            descriptionExpanded = !item.commentsEnabled || !mediaInfoProvider.hasNextMedia(),
            tags = item.metadata?.tags ?: emptyList(),
            casting = item.metadata?.cast ?: emptyList(),
            crew = item.metadata?.crew ?: emptyList(),
            onExpanded = { setDescriptionExpanded(true) },
            onCollapsed = { setDescriptionExpanded(false) }
        )
        val newState = ItemDetailsView.State(
            headerState = headerViewState,
            descriptionViewState = descriptionViewState,
            descriptionExpanded = false,
            onItemDetailsViewAction = { onItemDetailsViewAction(it) }
        )
        _itemDetailsViewState.value = newState

        loadCallToActions(itemContext)
    }

    /**
     * Writes both the nested and the outer expanded flag so they never disagree; this is scheduled
     * on the main thread, so the view callbacks may call it from anywhere.
     */
    internal fun setDescriptionExpanded(expanded: Boolean) = AndroidSchedulers.mainThread().scheduleDirect {
        _itemDetailsViewState.value?.let { state ->
            _itemDetailsViewState.value = state.copy(
                descriptionViewState = state.descriptionViewState.copy(
                    descriptionExpanded = expanded
                ),
                descriptionExpanded = expanded
            )
        }
    }

    /**
     * Series and season references open that collection and close this screen; a live event
     * reference reloads this screen with the event's latest video; options shows the allowed
     * actions and sends a denial into the gate flow.
     */
    private fun onItemHeaderAction(action: ItemHeaderView.State.Action) = when (action) {
        is ItemHeaderView.State.Action.MetadataSelected -> uiActions?.openMetadataSearch(action.metadata)
        is ItemHeaderView.State.Action.ItemReferenceSelected -> when (action.reference) {
            is ItemHeaderView.State.ItemReference.Series,
            is ItemHeaderView.State.ItemReference.Season -> {
                uiActions?.openCollectionDetails(action.reference.id)
                uiActions?.close()
            }
            is ItemHeaderView.State.ItemReference.LiveEvent -> (videoContext.value?.item as? LiveEventVideo)?.liveEvent?.latestVideo?.id?.let { loadVideo(it) }
        }
        ItemHeaderView.State.Action.OptionsSelected -> {
            // Header options use getAllowedActions, while playlist rows use getUnlockedActions.
            _videoContext.value?.let { uiActions?.showActionsDialog(it, ItemActionsController.getAllowedActions(it)) { onAccessDenied(it) } }
        }
    }

    private fun onItemDetailsViewAction(action: ItemDetailsView.State.Action) = when (action) {
        is ItemDetailsView.State.Action.MetadataSelected -> uiActions?.openMetadataSearch(action.searchableMetadata)
    }

    private fun updatePlaylistHeader(target: MediatorLiveData<PlaylistView.State>, context: ItemContext<OttVideo>?) {
        // Only the latest video of a live event switches the list to past events with a sort
        // button; any other video, or a null context, gives the up-next title and no button.
        val showPastEvents = (context?.item as? LiveEventVideo)?.isLatestVideo == true
        val stringRes = if (showPastEvents) R.string.item_details_tabs_past_events_text else R.string.item_details_tabs_up_next_text
        val stringValue = VHXApplication.getString(stringRes)
        val buttonState = if (showPastEvents) PlaylistView.State.ActionButtonState(R.attr.sortDrawable) { uiActions?.showSortItemsDialog(sortDialogState) } else null
        target.value = target.value?.copy(headerTitle = stringValue, actionButtonState = buttonState)
    }

    /**
     * The list is rebuilt only for live event videos, the only case with a sort button, but the
     * ordering is always stored so the dialog reopens on it.
     */
    internal fun onSortItemsOrderingChanged(ordering: SortItemsDialogFactory.Ordering) {
        _videoContext.value?.also {
            if (it.item is LiveEventVideo) {
                configurePlaylistAdapter(it, ordering)
            }
        }

        sortDialogState = sortDialogState.copy(ordering = ordering)
    }

    /**
     * Public refresh hook; does nothing before a video has loaded.
     */
    fun updateCallToActions() {
        _videoContext.value?.also { loadCallToActions(it) }
    }

    /**
     * Wraps the same item in a fresh ItemContext and rebuilds the derived states without
     * refetching; notifyItemRangeChanged rebinds the list rows. Trailers skip the rebuild, as they
     * do in loadVideo.
     */
    fun rebuildStates() {
        val itemContext = _videoContext.value?.item?.let { ItemContext(it, contextParent) } ?: return
        _videoContext.value = itemContext

        if (!isTrailer) {
            playlistAdapter.notifyItemRangeChanged(0, playlistAdapter.itemCount)
            buildItemDetailsViewState(itemContext)
            buildCommentsViewState(itemContext)
            buildCollapsedDetailsViewState(itemContext)
        }
    }

    /**
     * The loading flag is raised with postValue and cleared on the main thread after success or
     * failure. A failure is only logged, so the earlier buttons remain. The first button is built
     * with false and every later one with true.
     */
    private fun loadCallToActions(videoContext: ItemContext<OttVideo>): Disposable {
        _isLoadingCallToAction.postValue(true)
        return CallToActionFactory
            .from(videoContext, siteApiClient)
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate { _isLoadingCallToAction.value = false }
            .subscribeBy(
                { debugLog("Failed to load CallToActions: $it") },
                { it.mapIndexed { i, cta -> CallToActionButton.State.from(cta, i > 0, ::onCallToActionButtonPressed) }
                    .let { CallToActionContainer.State(it) }
                    .let { _itemDetailsViewState.value = _itemDetailsViewState.value?.copy(callToActionContainerState = it) } }
            )
            .addTo(compositeDisposable)
    }

    /**
     * Access-type actions navigate through the router, the watch actions start playback, and
     * reminders go to the UI.
     */
    internal fun onCallToActionButtonPressed(callToAction: CallToAction) {
        when (callToAction) {
            is CallToAction.Subscribe,
            is CallToAction.Purchase,
            is CallToAction.Authenticate,
            is CallToAction.HowToWatch -> navigateTo(callToActionRouter.getTargetFor(callToAction))
            is CallToAction.StartWatching, is CallToAction.ResumeWatching, is CallToAction.WatchLive -> startPlayback()
            is CallToAction.SetReminder -> uiActions?.setReminder(callToAction.itemContext)
        }
    }

    internal fun onPlaylistAction(action: VHXListItemHolder.ListItemAction) {
        when (action) {
            is VHXListItemHolder.ListItemAction.Selected -> {
                (action.itemContext.item as? OttVideo)?.let {
                    // The current id is pushed before switching so skipPrevious can return to it.
                    _videoContext.value?.item?.let { videoHistoryBackStack.push(it.id) }
                    // Playback continues automatically if the preference allows it or if something
                    // is already playing, so picking a video mid-play keeps playing.
                    val autoPlay = preferences.getAutoplay() || playbackControlGlue.playerAdapter.isPlaying
                    loadVideo(it.id, autoPlay)
                }
            }
            is VHXListItemHolder.ListItemAction.OptionsSelected -> uiActions?.showActionsDialog(action.itemContext, ItemActionsController.getUnlockedActions(action.itemContext)) { onAccessDenied(it) }
        }
    }

    /**
     * A video with comments enabled gets a new controller, which replaces the previous one for
     * later post, delete and report calls; its source backs the view, and posting permission comes
     * from AccessController.
     */
    private fun buildCommentsViewState(itemContext: ItemContext<OttVideo>) {
        if (!itemContext.item.commentsEnabled) {
            _commentsViewState.postValue(null)
        } else {
            val controller = CommentsController(itemContext).also { commentsController = it }
            CommentsView.State(
                controller.source,
                true,
                AccessController.canComment(itemContext),
                onAction = { onCommentsViewAction(it) }
            ).also { _commentsViewState.postValue(it) }
        }
    }

    /**
     * Scheduled on the main thread because it assigns value directly while the post callback may
     * arrive elsewhere.
     */
    private fun updateCommentsViewIsPostingState(isPosting: Boolean) = AndroidSchedulers.mainThread().scheduleDirect {
        _commentsViewState.value = _commentsViewState.value?.copy(
            isPosting = isPosting
        )
    }

    internal fun onCommentsViewAction(action: CommentsView.CommentsAction) {
        when (action) {
            is CommentsView.CommentsAction.Copy -> {
                val data = ClipData.newPlainText("Comment", action.comment.content)
                val clipboardManager = VHXApplication.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboardManager.setPrimaryClip(data)
            }
            is CommentsView.CommentsAction.RequestPermission -> onCommentAccessDenied()
            is CommentsView.CommentsAction.Post -> {
                // The posting flag is raised before the request and the callback lowers it for
                // every result.
                updateCommentsViewIsPostingState(true)
                commentsController?.post(action.content) { result ->
                    updateCommentsViewIsPostingState(false)
                    when (result) {
                        is CommentsController.Result.Failed -> uiActions?.showPostCommentErrorMessage(result.reason)
                        // A post rejected for permission enters the same access-denied flow as the
                        // view's permission request.
                        CommentsController.Result.NeedPermission -> onCommentAccessDenied()
                        CommentsController.Result.Success -> Unit
                    }
                }
            }
            is CommentsView.CommentsAction.Selected -> uiActions?.openCommentDetails(action.comment)
            is CommentsView.CommentsAction.Delete -> commentsController?.delete(action.comment) { result ->
                when (result) {
                    CommentsController.Result.Success -> Unit
                    is CommentsController.Result.Failed -> uiActions?.showDeleteCommentErrorMessage(result.reason)
                }
            }
            is CommentsView.CommentsAction.Report -> commentsController?.report(action.comment) {
                uiActions?.showReportSentMessage()
            }
            CommentsView.CommentsAction.Dismiss -> Unit
        }
    }

    fun updateComments() {
        // Refreshes the paging source behind the comments; does nothing while comments are hidden.
        _commentsViewState.value?.source?.refresh()
    }

    fun updateCommentsPermission() {
        _videoContext.value?.also { itemContext ->
            val permission = AccessController.canComment(itemContext)

            // Writes only when the permission actually changed, so observers see no redundant
            // state.
            if (_commentsViewState.value?.hasPermissionToComment != permission) {
                _commentsViewState.value = _commentsViewState.value?.copy(hasPermissionToComment = permission)
            }
        }
    }

    /**
     * When online, the check first fetches the stream so that server-side access errors can stop
     * offline playback. It then loads the stored record, validates it, and attaches the stored
     * text tracks, with track errors giving an empty list.
     */
    private fun getOfflinePlaybackInfo(videoId: Long, isCasting: Boolean): Single<PlaybackInfo> {
        fun getOfflinePlaybackInfoCheck() = Completable.fromCallable {
            VHXPlayerService.Reason.run {
                if (ConnectivityHelper.hasNetworkAccess) {
                    runCatching {
                        OttStreamProvider(videoId)
                            .stream // Fetched only to surface access errors; the object itself is unused.
                    }.onFailure { t ->
                        (t as? HttpException)?.let {
                            // Only HTTP errors that map to a Reason are thrown; any other failure
                            // of the probe is swallowed, so downloads still play when the probe
                            // fails for other reasons.
                            fromHttpExceptionOrNull(it)?.let { reason -> throw reason }
                        }
                    }
                }
            }
        }

        // Casting or an unfinished download gives OfflinePlaybackUnavailable, which
        // loadPlaybackInfo turns into a remote fetch; the DRM and missing-file reasons are passed
        // on as errors instead.
        fun getOfflinePlaybackInfoFile(localVideoInfo: OfflineVideo): OfflineVideo {
            if (isCasting || !localVideoInfo.isCompleted) {
                throw Reason.OfflinePlaybackUnavailable
            }

            if (localVideoInfo.hasDrm && localVideoInfo.isFromCastlabs) {
                throw Reason.UnsupportedDrmLicense
            }

            // Strips the file scheme so File can test the plain path; a null path counts as
            // missing.
            if (localVideoInfo.path?.removePrefix("file://")?.let(::File)?.exists() != true) {
                AnalyticsClient.logException(NullPointerException("Offline video file not found"))
                throw Reason.FileNotFound
            }

            return localVideoInfo
        }

        return getOfflinePlaybackInfoCheck()
            .subscribeOn(Schedulers.io())
            .andThen(offlineContentApi.get(videoId))
            .map(::getOfflinePlaybackInfoFile)
            .zipWith(offlineContentApi.getApiTextTracks(videoId)
                .subscribeOn(Schedulers.io())
                .onErrorReturn { emptyList() },
                BiFunction { videoInfo, textTracks -> videoInfo.playbackInfoBuilder.setSubtitles(textTracks).build() })
    }

    /**
     * Each fetch error refreshes the default token and logs before the one retry. Text track
     * errors yield an empty list, so subtitles never block playback, and the stream-quality
     * preference caps bitrate and height.
     */
    private fun getRemotePlaybackInfo(videoId: Long): Single<PlaybackInfo> {
        val videoInfo = OttClient
            .getInstance()
            .getOttVideo(videoId)
            .subscribeOn(Schedulers.io())
            .doOnError {
                RestClient.refreshDefaultToken(VHXApplication.preferences.priorityOAuthToken)
                AnalyticsClient.logException(it)
            }
            .retry(VIDEO_INFO_FETCH_RETRY_COUNT)

        val textTracks = siteApiClient.video(videoId)
            .apiTextTracks()
            .subscribeOn(Schedulers.io())
            .onErrorReturn { emptyList() }

        return videoInfo.zipWith(textTracks, BiFunction { videoInfo, textTracks ->
            val maxQuality = VHXApplication.preferences.streamQuality
            videoInfo.playbackInfoBuilder
                .setSubtitles(textTracks)
                .setMaxBitrate(maxQuality.maxBitrate)
                .setMaxVideoHeight(maxQuality.maxVideoHeight)
                .build()
        })
    }

    /**
     * Combines playback info with a start timecode. If the offline path fails, the player's
     * existing info is reused when it is for this video; otherwise a missing record or unavailable
     * download falls back to remote, and any other error is passed on.
     */
    private fun loadPlaybackInfo(video: OttVideo): Observable<PlaybackInfo> {
        val playerAdapter = playbackControlGlue.playerAdapter

        return Observable.combineLatest(
            getOfflinePlaybackInfo(video.id, playerAdapter.isCasting).onErrorResumeNext { error ->
                playerAdapter.playbackInfo?.takeIf { it.videoId == video.id }?.let { Single.just(it) }
                    ?: when (error) {
                        is EmptyResultSetException, Reason.OfflinePlaybackUnavailable -> getRemotePlaybackInfo(video.id)
                        else -> Single.error(error)
                    }
            }.toObservable(),
            if ((playerAdapter.isPlaying || playerAdapter.isPaused) && playerAdapter.playbackInfo?.videoId == video.id) {
                // A session already playing or paused on this video resumes from the player's own
                // position.
                Single.just(playerAdapter.currentPosition).toObservable()
            } else {
                siteApiClient.video(video.id).playState()
                    .map { if (it.completed) 0L else it.timecode }
                    .onErrorReturn { 0 }
                    .toObservable()
            },
            BiFunction<PlaybackInfo, Long, PlaybackInfo> {
                    playbackInfo, timecode ->
                        PlaybackInfo.Builder(playbackInfo)
                        .setInitialTime(timecode)
                        .setIsTrailer(isTrailer)
                        .apply {
                            // Context parent id and type travel with playback info as extras only
                            // when a parent exists.
                            contextParent?.let {
                                setExtras(mapOf(
                                    "context_id_extra" to it.id,
                                    "context_type_extra" to it.type
                                ))
                            }
                        }
                        .build()
            }
        ).let {
            // No timeout applies when the player already holds this video or the video is live.
            if (playerAdapter.playbackInfo?.videoId == video.id || video.isLiveVideo) {
                it
            } else {
                // Time out if playback info takes too long to load
                val timeoutSeconds = if (playerAdapter.isCasting) {
                    START_CAST_PLAYBACK_TIMEOUT
                } else {
                    START_LOCAL_PLAYBACK_TIMEOUT
                }
                it.timeout(timeoutSeconds, TimeUnit.SECONDS)
            }
        }
    }

    /**
     * Pushes the current id and autoplays the first loaded up-next item, returning true; with an
     * empty list it returns false and pushes nothing.
     */
    fun skipNext() = playlistAdapter.snapshot().firstOrNull()?.also {
        _videoContext.value?.item?.let { item -> videoHistoryBackStack.push(item.id) }
        loadVideo(it.id, true)
    } != null

    fun skipPrevious(autoPlay: Boolean): Boolean {
        if (videoHistoryBackStack.isNotEmpty()) {
            // pop removes the id, so repeated calls walk further back; loadVideo does not push, so
            // going back adds nothing to the stack.
            loadVideo(videoHistoryBackStack.pop(), autoPlay)
            return true
        }
        return false
    }

    /**
     * Loads without autoplay; on error the glue is told null so it knows no info is available.
     */
    private fun preLoadPlaybackInfo(video: OttVideo) {
        playbackControlGlue.apply {
            loadPlaybackInfo(video)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = { notifyPlaybackInfoLoaded(null, autoPlay = false) },
                    onNext = { notifyPlaybackInfoLoaded(it, autoPlay = false) }
                ).addTo(compositeDisposable)
        }
    }

    fun restartPlayback(initialTimeCode: Long) {
        _videoContext.value?.item?.also {
            playbackControlGlue.apply {
                // Reuses the player's current info with a new start time; if the player holds
                // none, null is passed.
                val playbackInfo = playerAdapter.playbackInfo?.let { PlaybackInfo.Builder(it).setInitialTime(initialTimeCode).build() }
                notifyPlaybackInfoLoaded(playbackInfo, autoPlay = true)
                // This is the glue's startPlayback taking the item, not this class's method.
                startPlayback(it)
            }
        }
    }

    /**
     * The old watched listener is detached on subscribe. On error, loading stops and play/pause is
     * locked; Unauthorized opens the purchase gate, other Reason errors are shown through the
     * screen state, and other errors only update the player state.
     */
    fun startPlayback() {
        _videoContext.value?.item?.also {
            playbackControlGlue.apply {
                loadPlaybackInfo(it)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe {
                        videoWatchedPlayerListener?.also { VHXApplication.player.removeVideoPlayerListener(it) }
                    }
                    .subscribeBy(
                        onError = { error ->
                            _playerViewState.value = _playerViewState.value?.copy(
                                isLoading = false,
                                playbackActionsLocked = mapOf(PlayerAdapter.Action.PlayPause to true)
                            )
                            if (error is Reason.Unauthorized) {
                                onWatchAccessDenied()
                            } else if (error is Reason) {
                                _videoDetailState.value = _videoDetailState.value?.copy(error = error)
                            }
                        },
                        onNext = { playbackInfo ->
                            VideoWatchedPlayerListener(it.id).apply {
                                VHXApplication.player.addVideoPlayerListener(this)
                                videoWatchedPlayerListener = this
                            }

                            notifyPlaybackInfoLoaded(playbackInfo, autoPlay = true)

                            if (!playerAdapter.isPlaying && !playerAdapter.isPaused) {
                                startPlayback(it)
                            }
                        }
                    ).addTo(compositeDisposable)
            }
        }
    }

    fun savePlayState() {
        // Play state is not saved for live videos.
        val item = videoContext.value?.item
        if (item != null && !item.isLiveVideo) {
            // Both values are sent in seconds; if either is missing nothing is saved, and request
            // errors are ignored.
            val currentTimeCode = playerViewState.value?.currentTime?.seconds
            val videoLength = playerViewState.value?.videoDuration?.seconds

            if (currentTimeCode != null && videoLength != null) {
                siteApiClient.video(item.id)
                    .updatePlayState(currentTimeCode, videoLength)
                    .subscribeBy({}, { })
                    .addTo(compositeDisposable)
            }
        }
    }

    private fun getVideoSingle(videoId: Long, contextParent: ContextParent?, liveEvent: LiveEvent? = null): Single<OttVideo> {
        // A supplied live event whose latest video has this id is turned into a LiveEventVideo
        // locally, with no video request.
        val liveEventLatestVideo = liveEvent?.latestVideo?.takeIf { it.id == videoId }
        return if (liveEventLatestVideo != null && liveEvent != null) {
            Single.just(LiveEventVideo(liveEventLatestVideo.toTemporaryVideo(liveEvent), liveEvent))
        } else {
            siteApiClient
                .video(videoId)
                .get(VimeoOTTApiClient.FetchPriorityStrategy.COMBINED)
                .firstOrError()
                .flatMap { video ->
                    video.liveEventId?.takeIf {
                        // Only a video with no context parent type and no canonical collection is
                        // wrapped with its live event, fetched remotely.
                        contextParent?.type == null && video.canonicalCollectionId == null
                    }?.let { liveEventId ->
                        siteApiClient
                            .liveEvent(liveEventId)
                            .get(VimeoOTTApiClient.FetchPriorityStrategy.REMOTE)
                            .firstOrError()
                            .map {
                                LiveEventVideo(video, it)
                            }
                    } ?: Single.just(video)
                }
        }
    }

    /**
     * Tries the remote event first and falls back to the local copy; the event is then passed on
     * so getVideoSingle can skip fetching its latest video.
     */
    fun loadLiveEvent(liveEventId: Long, autoPlay: Boolean = preferences.getAutoplay() || isTrailer) {
        val liveEventApi = siteApiClient.liveEvent(liveEventId)
        liveEventApi
            .get(VimeoOTTApiClient.FetchPriorityStrategy.REMOTE)
            .firstOrError()
            .onErrorResumeNext {
                liveEventApi
                    .get(VimeoOTTApiClient.FetchPriorityStrategy.LOCAL)
                    .firstOrError()
            }.observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    handleUnrecoverableError(R.string.general_content_load_title_error)
                },
                onSuccess = { liveEvent ->
                    liveEvent.latestVideo?.id?.also {
                        loadVideo(it, autoPlay, liveEvent)
                    } ?: run {
                        handleUnrecoverableError(R.string.general_content_load_title_error)
                    }
                },
            )
    }

    /**
     * Public overload that never supplies a live event.
     */
    fun loadVideo(videoId: Long, autoPlay: Boolean = preferences.getAutoplay() || isTrailer) {
        loadVideo(videoId, autoPlay, null)
    }

    private fun loadVideo(videoId: Long, autoPlay: Boolean, liveEvent: LiveEvent? = null) {
        // Disposes the previous video's pending work before anything for this one starts.
        compositeDisposable.clear()

        val currentPlayerVideoId = playbackControlGlue.playerAdapter.playbackInfo?.videoId

        // onChangingVideo is called only when the player held a different video, not on a first
        // load or a reload of the same one.
        if (currentPlayerVideoId != null && videoId != currentPlayerVideoId) {
            playbackControlGlue.onChangingVideo()
        }

        AndroidSchedulers.mainThread().scheduleDirect {
            _isLoadingUpNext.value = true
            _isLoadingCallToAction.value = true
            // Loading flags go up and any previous error is cleared on the main thread before the
            // fetch starts.
            _videoDetailState.value = _videoDetailState.value?.copy(error = null)
        }

        getVideoSingle(videoId, contextParent, liveEvent)
            .subscribeOn(Schedulers.io())
            .onErrorResumeNext {
                // Geo-blocking gets its own message; any other error falls back to the offline
                // record for this id.
                if (isGeoBlockingException(it)) {
                    Single.error(GeoBlockedContentException())
                } else { // Retrieve video to determine if offline
                    offlineContentApi.get(videoId)
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    if (it is GeoBlockedContentException) {
                        handleUnrecoverableError(R.string.video_player_errors_geoblocked_message_error)
                    } else {
                        handleUnrecoverableError(R.string.general_content_load_title_error)
                    }
                },
                onSuccess = {
                    ItemContext(it, contextParent).also {
                        _videoContext.value = it
                        if (!isTrailer) {
                            configurePlaylistAdapter(it, SortItemsDialogFactory.Ordering.Default)
                            buildItemDetailsViewState(it)
                            buildCommentsViewState(it)
                            buildCollapsedDetailsViewState(it)
                        }

                        // Show video content as soon as possible and allow playback to be handled upon
                        // loaded instead.
                        playbackControlGlue.notifyMetadataLoaded(it.item)

                        // Autoplay also needs watch access; otherwise playback info is only
                        // preloaded so the player is ready.
                        if (autoPlay && AccessController.canWatch(it)) {
                            startPlayback()
                        } else {
                            preLoadPlaybackInfo(it.item)
                        }
                    }
                }
            ).addTo(compositeDisposable)
    }

    private fun configurePlaylistAdapter(itemContext: ItemContext<OttVideo>, ordering: SortItemsDialogFactory.Ordering) {
        playlistPagerJob?.cancel()
        // Each call starts a new pager over VideoDetailsPlaylistSource for this item and ordering,
        // replacing the previous one.
        Pager(PagingConfig(0, 10, false)) {
            VideoDetailsPlaylistSource(itemContext, ordering)
        }.also { pager ->
            val job = viewModelScope.launch {
                // collectLatest drops a pending submission when a newer PagingData arrives.
                pager.flow.collectLatest { pagingData ->
                    playlistAdapter.submitData(pagingData)
                }
            }
            playlistPagerJob = job
            // Load state collection is tied to the pager job so it is cancelled along with it
            viewModelScope.launch(job) {
                playlistAdapter.loadStateFlow.collect {
                    // The up-next loading flag follows the adapter's refresh state.
                    _isLoadingUpNext.value = it.refresh is LoadState.Loading
                    // The first video up next is the one continuous play goes on to.
                    if (it.refresh is LoadState.NotLoading) playlistAdapter.snapshot().firstOrNull()?.let(playbackControlGlue::notifyPlaylistLoaded)
                        ?: run { playbackControlGlue.continuousPopupInfo = null }
                }
            }
        }
    }

    /**
     * Shows the message, then closes the screen, because there is nothing to show.
     */
    private fun handleUnrecoverableError(@StringRes message: Int = R.string.general_content_load_title_error) {
        VHXApplication.showToast(message)
        uiActions?.close()
    }

    /**
     * Turns a denial into a gate action asynchronously and navigates to its target; errors are
     * ignored.
     */
    internal fun onAccessDenied(accessDenied: AccessDenied) {
        GateAction.Factory(siteApiClient)
            .from(accessDenied)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                { },
                { navigateTo(gateActionRouter.getTargetFor(it)) }
            )
            .addTo(compositeDisposable)
    }

    /**
     * Counts one view per listener once progress reaches 90% of the duration; for example, 540000
     * of 600000 gives 0.9 and counts. The finished flag blocks repeats, and a zero duration is
     * skipped to avoid dividing by it.
     */
    inner class VideoWatchedPlayerListener(val videoId: Long) : SimpleVimeoVideoPlayerListener {
        private var finished = false

        override fun onVideoPlayerProgress(currentTimecode: Long) {
            val videoDuration = playbackControlGlue.playerAdapter.duration
            if (!finished && videoDuration.millis > 0) {
                if (currentTimecode.toFloat().div(videoDuration.millis) >= 0.9) {
                    // 90% of the video has been watched
                    finished = true
                    // The preference write runs on the io scheduler, off the player callback.
                    Schedulers.io().scheduleDirect { VHXApplication.preferences.increaseVideoViews(videoId) }
                }
            }
        }
    }

    fun navigateTo(navigationTarget: NavigationTarget) {
        uiActions?.navigateTo(navigationTarget)
    }

    fun onCommentAccessDenied() {
        // Free videos ask for registration; any other video gets the purchase gate.
        if (_videoContext.value?.item?.isFree == true) {
            onAccessDenied(AccessDenied.RequiresRegistration)
        } else {
            onWatchAccessDenied()
        }
    }

    fun onWatchAccessDenied() {
        _videoContext.value?.let {
            onAccessDenied(AccessDenied.RequiresPurchase(it))
        }
    }

    class Factory(val contextParent: ContextParent?, val isTrailer: Boolean) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked; the factory always builds this class, whatever class is
         * requested.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>) = VideoDetailsViewModel(contextParent, isTrailer) as T
    }
}
