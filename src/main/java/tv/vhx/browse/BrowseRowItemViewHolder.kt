/*
 * Fills one browse-row cell from an item. The constructor looks up every child view once, and init
 * sizes the cell for its row type and wires the click handlers. bind() loads the thumbnail and
 * then hands off to one of four binders by item type: collection, product, video or live event.
 * Videos and events with live info go through setupLiveInfo, which picks the buttons from the live
 * status. My List lookups and play-progress sync are kept in disposables, which clear() empties
 * while it resets the widgets. bind stores itemContext as its last step, and the click handlers
 * read it when clicked.
 */
package tv.vhx.browse

import android.content.res.Configuration
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.LiveStatus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.getFormattedCount
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.item.getDescriptionPlainText
import tv.vhx.api.models.item.getFullTakeoverThumbnail
import tv.vhx.api.models.item.getListThumbnailOrBlank
import tv.vhx.api.models.item.getSquareThumbnailOrBlank
import tv.vhx.api.models.item.getVerticalThumbnailOrBlank
import tv.vhx.api.models.item.isLocked
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.live.LiveInfo
import tv.vhx.api.models.live.getLiveInfo
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.getFormattedSuffixed
import tv.vhx.collection.ClearableItemViewHolder
import tv.vhx.controllers.PlayStateController
import tv.vhx.controllers.UserController
import tv.vhx.home.HomeActivity
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.label.getFormattedCount
import tv.vhx.ui.live.LiveBadgeView
import tv.vhx.ui.live.toLiveBadgeViewState
import tv.vhx.util.Device
import tv.vhx.util.imaging.loadImage
import tv.vhx.util.ui.AspectRatioImageView
import tv.vhx.util.ui.theme.ThemeManager

/**
 * Each child view is looked up with a nullable findViewById, so a layout without a given view
 * skips its updates. itemWidth is only used in init to size non-featured cells. onActionListener
 * receives every BrowseAction the cell raises.
 */
class BrowseRowItemViewHolder(val itemView: View,
                              itemWidth: Int,
                              private val itemViewType: BrowseRowItemsAdapter.RowViewType,
                              private var onActionListener: ((BrowseAction) -> Unit)? = null
) : ClearableItemViewHolder(itemView) {

    /**
     * Null before the first bind, after clear() and for null input. Click handlers read it at
     * click time, not at bind time.
     */
    private var itemContext: ItemContext<Item>? = null
    /**
     * Holds the My List subscriptions and the progress-bar sync. clear() disposes them so a
     * recycled cell stops updating for its old item.
     */
    val disposables = CompositeDisposable()

    private val title: TextView? = itemView.findViewById(R.id.browse_cell_title)
    private val subtitle: TextView? = itemView.findViewById(R.id.browse_cell_subtitle)
    private val thumb: AspectRatioImageView? = itemView.findViewById(R.id.browse_cell_thumbnail)
    private val fullTakeover: ImageView? = itemView.findViewById(R.id.full_takeover)
    private val duration: TextView? = itemView.findViewById(R.id.browse_cell_duration)
    private val description: TextView? = itemView.findViewById(R.id.browse_cell_description)
    private val progressBar: ProgressBar? = itemView.findViewById(R.id.browse_cell_continue_progress)
    private val lock: View? = itemView.findViewById(com.usratv.R.id.lock_overlay)
    private val scheduleEventButton: View? = itemView.findViewById(R.id.schedule_event_button)
    private val detailsButton: View? = itemView.findViewById(R.id.details_button)
    private val watchNowButton: TextView? = itemView.findViewById(R.id.watch_now_button)
    private val trailerButton: View? = itemView.findViewById(R.id.watch_trailer_button)
    private val addToMyList: TextView? = itemView.findViewById(R.id.my_list_button)
    private val liveBadgeView: LiveBadgeView? = itemView.findViewById(R.id.live_badge_view)

    /**
     * A getter, so it is evaluated on every bind and follows the current orientation rather than
     * the one at creation.
     */
    private val isTabletOnPortrait: Boolean
        get() = Device.type == Device.Type.TABLET && Device.orientation == Configuration.ORIENTATION_PORTRAIT

    private val isFeatured: Boolean
        get() = itemViewType == BrowseRowItemsAdapter.RowViewType.FeaturedRowViewType

    init {
        // Featured cells keep the thumbnail's aspect ratio from its height on tablets and from its
        // width on other devices. Other row types get a fixed width and the aspect ratio of their
        // thumbnail type.
        if (isFeatured) {
            if (Device.type == Device.Type.TABLET) {
                thumb?.setAspectRatioConstraintBase(AspectRatioImageView.AspectRatioConstraintBase.HEIGHT)
            } else {
                thumb?.setAspectRatioConstraintBase(AspectRatioImageView.AspectRatioConstraintBase.WIDTH)
            }
        } else {
            // Change style of live badge view label if the row is not a featured one
            liveBadgeView?.labelTextView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)

            // Set cell width based on the row's thumbnail type.
            itemView.layoutParams.width =
                (itemWidth * itemViewType.thumbnailType.cellWidthModifier).roundToInt()
            // For example, an itemWidth of 300 with a cellWidthModifier of 1.5 gives a cell width
            // of 450, rounded to the nearest integer.
            thumb?.let { imageView -> imageView.setAspectRatio(itemViewType.thumbnailType.aspectRatio) }
        }

        // Tapping the cell and tapping the watch-now button run the same selection action. Both
        // listeners are built with a one-second interval.
        itemView.setOnClickListener(object :
            CoolingClickListener(itemView, TimeUnit.SECONDS.toMillis(1)) {
            override fun onCoolingClick(v: View) {
                onItemSelectedAction()
            }
        })
        itemView.findViewById<View>(R.id.watch_now_button)?.let {
            it.setOnClickListener(object:
                CoolingClickListener(it, TimeUnit.SECONDS.toMillis(1)) {
                override fun onCoolingClick(v: View) {
                    onItemSelectedAction()
                }
            })
        }
    }

    /**
     * Does nothing when the holder has no item, for example after clear(). Otherwise it reports
     * the bound context as selected, with the flag set to true.
     */
    private fun onItemSelectedAction() {
        val itemContext = itemContext ?: return
        onActionListener?.invoke(BrowseAction.ItemSelected(itemContext, true))
    }

    /**
     * Products show a count instead of a duration and never show My List. The trailer button
     * appears only when a positive trailer video id exists.
     */
    private fun bindProduct(item: OTTProduct) {

        duration?.visibility = View.INVISIBLE
        val productMetaText = item.getFormattedCount()
        subtitle?.text = productMetaText
        // The subtitle collapses only on tablets with a blank count. Other devices keep it visible
        // even when empty.
        subtitle?.visibility = if (!productMetaText.isNullOrBlank() || Device.type != Device.Type.TABLET) View.VISIBLE else View.GONE

        description?.let {
            it.text = item.getDescriptionPlainText()

            // The description is hidden when blank and on portrait tablets.
            description.visibility = if (it.text.isNullOrBlank() || isTabletOnPortrait) View.GONE else View.VISIBLE
        }

        // My List is not supported for products
        addToMyList?.let {
            it.visibility = View.GONE
        }

        trailerButton?.let { trailer ->

            val availableTrailer = item.trailerVideoId
                ?.takeIf { it > 0L } // trailer video id should be greater than 0

            // A null id and an id of 0 or less both end here. For example, a trailerVideoId of 0
            // is dropped by takeIf, so the button is hidden.
            if (availableTrailer == null) {
                trailer.visibility = View.GONE
            } else {
                // The activity is resolved at bind time. If the context is not a HomeActivity, the
                // trailer click does nothing.
                val homeActivity = itemView.context as? HomeActivity
                trailer.visibility = View.VISIBLE
                trailer.setOnClickListener(object : CoolingClickListener(trailer, TimeUnit.SECONDS.toMillis(1)) {
                    override fun onCoolingClick(v: View) {
                        homeActivity?.playTrailerForProduct(availableTrailer, item)
                    }
                })
            }
        }
    }

    /**
     * Collections follow the product layout but always show watch-now. Any non-null trailerId
     * shows the trailer button, with no positive-id check. The live widgets are hidden explicitly
     * because a recycled cell may still show them from a live item.
     */
    private fun bindCollection(item: Collection) {
        duration?.visibility = View.INVISIBLE
        val collectionMetaText = item.getFormattedCount()
        subtitle?.text = collectionMetaText
        subtitle?.visibility = if (!collectionMetaText.isNullOrBlank() || Device.type != Device.Type.TABLET) View.VISIBLE else View.GONE

        description?.let {
            it.text = item.getDescriptionPlainText()
            description.visibility = if (it.text.isNullOrBlank() || isTabletOnPortrait) View.GONE else View.VISIBLE
        }

        trailerButton?.let { trailer ->
            val trailerId = item.trailerId
            if (trailerId != null) {
                trailer.visibility = View.VISIBLE
                val homeActivity = itemView.context as? HomeActivity
                trailer.setOnClickListener(object : CoolingClickListener(trailer, TimeUnit.SECONDS.toMillis(1)) {
                    override fun onCoolingClick(v: View) {
                        homeActivity?.playTrailerForCollection(trailerId, item)
                    }
                })
            } else {
                trailer.visibility = View.GONE
            }
        }

        // The label is reset because setupLiveInfo may have left the live-specific text on this
        // recycled button.
        if (watchNowButton != null) {
            watchNowButton.visibility = View.VISIBLE
            watchNowButton.setText(R.string.browse_featured_watch_now_button)
        }

        liveBadgeView?.visibility = View.GONE
        scheduleEventButton?.visibility = View.GONE
        detailsButton?.visibility = View.GONE
    }

    /**
     * The subtitle takes the first matching case. A continue-watching cell shows the parent name.
     * A non-featured cell shows the description. A featured phone cell shows the short description
     * when it has one. Otherwise a non-live video shows its formatted duration, an ended live
     * video shows the live description, and anything else gets null.
     */
    private fun bindVideo(item: Video, isContinueWatching: Boolean) {
        subtitle?.let { subtitle ->
            subtitle.text = when {
                isContinueWatching -> item.parentName
                !isFeatured -> item.description
                Device.type == Device.Type.PHONE && !item.shortDescription.isNullOrBlank() -> item.shortDescription
                !item.isLiveVideo -> item.duration.getFormattedSuffixed()
                item.getLiveInfo()?.status == LiveStatus.ENDED -> item.getLiveInfo()?.description
                else -> null
            }
            // Only featured cells collapse a blank subtitle. In other rows it stays visible even
            // when empty.
            subtitle.visibility = if (isFeatured && subtitle.text.isNullOrBlank()) View.GONE else View.VISIBLE
        }

        description?.let {
            it.text = item.shortDescription
            it.visibility = if (it.text.isNullOrBlank() || isTabletOnPortrait) View.GONE else View.VISIBLE
        }

        trailerButton?.visibility = View.GONE

        // A live item hands its widgets over to setupLiveInfo. Only a video without live info gets
        // the duration text and the progress sync.
        val liveInfo = item.getLiveInfo()
        if (liveInfo != null) {
            // Live videos skip the duration and progress setup. setupLiveInfo hides both widgets
            // and shows the live badge.
            setupLiveInfo(liveInfo)
        } else {
            scheduleEventButton?.visibility = View.GONE
            detailsButton?.visibility = View.GONE
            liveBadgeView?.visibility = View.GONE
            watchNowButton?.let {
                it.visibility = View.VISIBLE
                it.setText(R.string.browse_featured_watch_now_button)
            }

            duration?.let {
                // formatElapsedTime renders seconds as clock time. For example, 3725 seconds
                // becomes 1:02:05.
                it.text = DateUtils.formatElapsedTime(item.duration.seconds)
                it.visibility = View.VISIBLE
            }

            progressBar?.let {
                // The sync call may return null, in which case nothing is tracked. A non-null
                // subscription is added to disposables so clear() ends it.
                PlayStateController.syncWithPlayStateFor(it, item.id)?.addTo(disposables)
            }
        }
    }

    /**
     * The subtitle rules match bindVideo, except there is no continue-watching or duration case.
     * For example, a featured tablet event that has not ended gets a null subtitle and is
     * collapsed.
     */
    private fun bindLiveEvent(item: LiveEvent) {
        subtitle?.let { subtitle ->
            subtitle.text = when {
                !isFeatured -> item.description
                Device.type == Device.Type.PHONE && !item.description.isNullOrBlank() -> item.description
                item.getLiveInfo()?.status == LiveStatus.ENDED -> item.getLiveInfo()?.description
                else -> null
            }

            subtitle.visibility = if (isFeatured && subtitle.text.isNullOrBlank()) View.GONE else View.VISIBLE
        }

        description?.let {
            it.text = item.description
            it.visibility = if (it.text.isNullOrBlank() || isTabletOnPortrait) View.GONE else View.VISIBLE
        }

        trailerButton?.visibility = View.GONE

        // The buttons and badge are only updated when the event has live info.
        item.getLiveInfo()?.let(::setupLiveInfo)
    }

    /**
     * Shows the My List toggle and sets its state. It stops early when there is no button, when
     * the item is a product, when there is no My List manager, or when the user is logged out.
     */
    private fun setupMyListButton(itemContext: ItemContext<out Item>) {
        val addToMyList = addToMyList ?: return
        if (itemContext.item is OTTProduct) return // My List is not supported for products
        val item = itemContext.item
        val myListManager = UserController.getMyListManager() ?: return

        addToMyList.visibility = if (VHXApplication.preferences.isLoggedIn) View.VISIBLE else View.GONE
        if (addToMyList.visibility == View.GONE) return

        // The membership check runs on the io scheduler and its result is handled on the main
        // thread. doOnSuccess sets the selected state. doOnEvent then attaches the click listener
        // after a success or an error, so the button has no handler until the lookup finishes.
        myListManager.isOnMyList(item)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess { addToMyList.isSelected = it }
            .doOnEvent { _, _ ->
                addToMyList.setOnClickListener {
                    // The selected state decides the direction: selected removes the item,
                    // unselected adds it. The parent id and the BROWSE screen are passed to the
                    // watchlist calls.
                    when (addToMyList.isSelected) {
                        true -> myListManager.removeFromWatchlist(item, itemContext.parent?.id, Screen.BROWSE)
                        false -> myListManager.addToWatchlist(item, itemContext.parent?.id, Screen.BROWSE)
                    }
                        .subscribeBy(
                            onError = {
                                when (addToMyList.isSelected) {
                                    // The selection is not flipped on error, so this toast names
                                    // the action that was attempted.
                                    true -> VHXApplication.showToast(R.string.general_actions_my_list_remove_error)
                                    false -> VHXApplication.showToast(R.string.general_actions_my_list_add_error)
                                }
                            },
                            onComplete = {
                                addToMyList.isSelected = !addToMyList.isSelected
                                when (addToMyList.isSelected) {
                                    // The state is flipped first, so a selected button after the
                                    // flip means the item was just added.
                                    true -> VHXApplication.showToast(R.string.general_my_list_added_message_text)
                                    false -> VHXApplication.showToast(R.string.general_my_list_removed_message_text)
                                }
                            }
                        ).addTo(disposables)
                }
            }
            // The result is already handled in doOnSuccess and doOnEvent
            .subscribeBy(
                onError = { },
                onSuccess = { }
            ).addTo(disposables)
    }

    /**
     * Every live item gets the badge and hidden duration and progress widgets. Only featured cells
     * go on to pick their buttons from the live status.
     */
    private fun setupLiveInfo(liveInfo: LiveInfo) {
        duration?.visibility = View.INVISIBLE
        progressBar?.visibility = View.INVISIBLE
        liveBadgeView?.visibility = View.VISIBLE
        liveBadgeView?.setState(liveInfo.toLiveBadgeViewState(isFeatured))

        if (!isFeatured) return

        when (liveInfo.status) {
            LiveStatus.STARTED -> {
                // This event is currently online and watchable
                watchNowButton?.visibility = View.VISIBLE
                watchNowButton?.setText(R.string.browse_featured_watch_live_button)
                scheduleEventButton?.visibility = View.GONE
                detailsButton?.visibility = View.GONE
            }

            // This replaces the badge state set above with an offline state carrying the ended
            // text.
            LiveStatus.ENDED -> {
                // This event is done and should be watchable
                val endedText = liveBadgeView?.context?.getString(R.string.video_player_live_event_ended_text).orEmpty()
                liveBadgeView?.setState(LiveBadgeView.State.Offline(endedText))

                scheduleEventButton?.visibility = View.GONE
                detailsButton?.visibility = View.GONE
                watchNowButton?.visibility = View.VISIBLE
                watchNowButton?.setText(R.string.browse_featured_watch_now_button)
            }

            // A disconnected event offers only the details button.
            LiveStatus.DISCONNECTED -> {
                // This event does not currently have a connection to the video server
                watchNowButton?.visibility = View.GONE
                scheduleEventButton?.visibility = View.GONE
                detailsButton?.visibility = View.VISIBLE
            }

            else -> {
                // The event is not live yet: offer the details button without a schedule date, otherwise the schedule button.
                watchNowButton?.visibility = View.GONE
                // Exactly one of the details and schedule buttons is visible: details when there
                // is no scheduleDate, schedule when there is one.
                detailsButton?.visibility = if (liveInfo.scheduleDate == null) View.VISIBLE else View.GONE
                detailsButton?.setOnClickListener(object: CoolingClickListener(detailsButton, TimeUnit.SECONDS.toMillis(1)) {
                    override fun onCoolingClick(v: View) {
                        // The item is read at click time, and only a LiveEvent triggers the
                        // action. A live Video in this state does nothing on click.
                        val liveEvent = itemContext?.item as? LiveEvent
                        liveEvent ?: return
                        val parent = itemContext?.parent
                        onActionListener?.invoke(BrowseAction.ShowLiveEventDetails(liveEvent, parent))
                    }
                })
                scheduleEventButton?.visibility = if (liveInfo.scheduleDate == null) View.GONE else View.VISIBLE
                scheduleEventButton?.setOnClickListener(object: CoolingClickListener(scheduleEventButton, TimeUnit.SECONDS.toMillis(1)) {
                    override fun onCoolingClick(v: View) {
                        val liveEvent = itemContext?.item as? LiveEvent
                        liveEvent ?: return
                        val parent = itemContext?.parent
                        onActionListener?.invoke(BrowseAction.ScheduleLiveEvent(liveEvent, parent))
                    }
                })
            }
        }
    }

    /**
     * Binds the cell to an item, or resets it for null input. The item's own binder runs before
     * setupMyListButton, and the trailer-versus-My-List check runs after both.
     */
    fun bind(itemContext: ItemContext<Item>?) {
        // See-more cells get the placeholder image and the see-more text. They skip all item
        // binding, so click handlers still receive the stored context.
        if (itemViewType.ordinal in BrowseRowItemsAdapter.RowViewType.seeMoreRowViewTypes) {
            this.itemContext = itemContext
            thumb?.loadImage("", ThemeManager.getPlaceholderDrawable(itemView.context))
            subtitle?.let {
                it.setText(R.string.browse_row_see_more_text)
                it.visibility = View.VISIBLE
            }
            return
        }

        val item = itemContext?.item
        if (itemContext == null || item == null) {
            // clear() nulls itemContext, so the context is stored again afterwards. This can be a
            // context whose item is null.
            clear()
            this.itemContext = itemContext
            return
        }

        title?.text = item.title
        lock?.visibility = if (itemContext.isLocked()) View.VISIBLE else View.GONE

        when {
            // A featured item with a full takeover image shows only that image and leaves the
            // thumbnail untouched. Other featured items load the list thumbnail and hide the
            // takeover. Non-featured rows choose the thumbnail by the row's thumbnail type.
            isFeatured && item.getFullTakeoverThumbnail() != null -> {
                fullTakeover?.loadImage(item.getFullTakeoverThumbnail(), R.drawable.black_placeholder)
                fullTakeover?.visibility = View.VISIBLE
            }
            isFeatured -> {
                thumb?.loadImage(item.getListThumbnailOrBlank(), R.drawable.black_placeholder)
                fullTakeover?.visibility = View.GONE
            }
            itemViewType.thumbnailType == ThumbnailType.SQUARE -> {
                thumb?.loadImage(item.getSquareThumbnailOrBlank())
            }
            itemViewType.thumbnailType == ThumbnailType.VERTICAL -> {
                thumb?.loadImage(item.getVerticalThumbnailOrBlank())
            }
            else -> {
                thumb?.loadImage(item.getListThumbnailOrBlank())
            }
        }

        when (item) {
            is Collection -> bindCollection(item)
            is OTTProduct -> bindProduct(item)
            // A parent id of -1 marks the continue watching row
            is Video -> bindVideo(item, itemContext.parent?.id == -1L)
            is LiveEvent -> bindLiveEvent(item)
        }

        // This runs after the type binder so that the visibility check below sees the final My
        // List state.
        setupMyListButton(itemContext)

        trailerButton?.let {
            // On non-tablets the trailer and My List buttons are never both shown. A visible
            // trailer button is hidden whenever My List is visible.
            if (it.visibility == View.VISIBLE && !Device.isTablet()) {
                it.visibility = if (addToMyList?.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            }
        }

        // Stored last, so the click handlers only see the new item once binding is complete.
        this@BrowseRowItemViewHolder.itemContext = itemContext
    }

    /**
     * Puts every widget back to its unbound state. It also disposes the pending subscriptions; the
     * container can still be used by the next bind.
     */
    override fun clear() {
        itemContext = null
        thumb?.loadImage("")
        title?.text = ""
        lock?.visibility = View.GONE
        subtitle?.visibility = View.INVISIBLE
        liveBadgeView?.visibility = View.GONE
        duration?.visibility = View.INVISIBLE
        progressBar?.visibility = View.INVISIBLE
        detailsButton?.visibility = View.GONE
        watchNowButton?.visibility = View.GONE
        trailerButton?.visibility = View.GONE
        addToMyList?.let {
            it.visibility = View.GONE
            it.isSelected = false
        }
        scheduleEventButton?.visibility = View.GONE
        disposables.clear()
    }
}
