/*
 * Shows the TV details screen for one item (a video, collection, product or live event) on a
 * Leanback DetailsSupportFragment, binding the view model's LiveData to the rows adapter, blurred
 * background, loading overlay and error screens. onCreate reads the item context from the
 * arguments, builds the view model and may start a deep-link video fetch. onViewCreated then
 * observes item, adapter and network state, and the entrance transition starts once the adapter
 * stops loading. Button clicks reach onActionClicked, which opens playback, gate, dialog or search
 * screens through the host activity's navigateToFragment. When the arguments held no item context,
 * model stays unassigned and most callbacks return early.
 */
package tv.vhx.tv.details

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.leanback.app.DetailsSupportFragment
import androidx.leanback.widget.Action
import androidx.leanback.widget.BaseOnItemViewSelectedListener
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.leanback.widget.ItemAlignmentFacet
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.OnActionClickedListener
import androidx.leanback.widget.Row
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.target.ViewTarget
import com.bumptech.glide.request.transition.DrawableCrossFadeTransition
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import com.valrebex.player.ott.models.video.metadata.Series
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import java.util.concurrent.TimeUnit
import tv.vhx.EspressoIdlingResource
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.MetadataHolder
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.video.Video
import tv.vhx.dialog.showCouldNotLoadContentError
import tv.vhx.dialog.showGeoBlockedError
import tv.vhx.dialog.showTvTvodUnavailableError
import tv.vhx.extension.isGeoBlockingException
import tv.vhx.extension.removeErrorFragment
import tv.vhx.extension.showErrorFragment
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.tv.TvErrorFragment
import tv.vhx.tv.data.MetadataSearchVideoDataSource
import tv.vhx.tv.data.PagedDataSource
import tv.vhx.tv.details.ItemDetailsOverviewRow.ItemAction.Metadata
import tv.vhx.tv.details.ItemDetailsOverviewRow.ItemAction.MyList
import tv.vhx.tv.details.ItemDetailsOverviewRow.ItemAction.StartOver
import tv.vhx.tv.details.ItemDetailsOverviewRow.ItemAction.Trailer
import tv.vhx.tv.details.ItemDetailsOverviewRow.ItemAction.TvCallToAction
import tv.vhx.tv.details.adapter.TvCollectionDetailAdapter
import tv.vhx.tv.details.adapter.TvItemDetailsAdapter
import tv.vhx.tv.details.presenter.ItemDetailsPresenterSelector
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.player.TvPlaybackFragment
import tv.vhx.ui.FragmentBundleHelper
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.SubscriptionGateFragment
import tv.vhx.ui.access.TvodGateFragment
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.action.CallToAction
import tv.vhx.util.Device
import tv.vhx.util.NetworkState
import tv.vhx.util.download.observeOnce
import tv.vhx.util.imaging.GlideApp
import tv.vhx.util.ui.theme.ThemeManager

/**
 * Acts as its own OnActionClickedListener: onCreate passes this fragment to
 * ItemDetailsPresenterSelector, and action buttons on the overview row report back to
 * onActionClicked.
 */
class TvItemDetailsFragment : DetailsSupportFragment(), OnActionClickedListener {

    /**
     * Assigned only in onCreate, and only when an item context could be read from the arguments;
     * lifecycle callbacks check isInitialized before touching it.
     */
    lateinit var model: TvItemDetailsViewModel
    private val siteApiClient = BrandInteractor.siteApiClient
    /**
     * Holds the deep-link fetch subscription; clearing it in onDestroyView disposes the fetch, so
     * a late result cannot navigate after the view is gone.
     */
    private val compositeDisposable = CompositeDisposable()
    /**
     * Lazy, so it is created on first use in onCreate, once this fragment exists.
     */
    private val itemClickListener by lazy { ItemClickListener(this) }

    // Views
    private var backgroundImageView: ImageView? = null
    /**
     * Overlay added above the details layout; it becomes visible only after a load has run for 3
     * seconds.
     */
    private var loadingView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Two increments: one is matched by the decrement in startEntranceTransition, the other by
        // BackgroundRequestListener when a background image load succeeds or fails.
        EspressoIdlingResource.increment()
        EspressoIdlingResource.increment()

        // Establish the slide up transition if we're just opening the tile view
        if (savedInstanceState == null) {
            // On recreation the transition is not prepared, so a restored screen does not replay
            // the slide-up.
            prepareEntranceTransition()
        }

        val typedItemContext = with(FragmentBundleHelper) {
            arguments?.getTypedItemContext<Item>(
                ITEM,
                siteApiClient
            )
        }

        // The key is ITEM plus the type key, giving
        // "TvItemDetailsFragment.Item.FragmentBundleHelper.ItemType". Any value other than the
        // OttVideo or Video class name, including a missing one, counts as a collection kind.
        val type = arguments?.getString("$ITEM.$ITEM_TYPE_ARGUMENT_KEY")
        val isCollectionKind = type != OttVideo::class.java.name && type != Video::class.java.name

        // Make sure we have our necessary data
        if (typedItemContext == null) {
            // Returns before model is assigned; later callbacks skip what needs the model, and
            // the fragment is expected to be left via back press.
            showCouldNotLoadContentError { activity?.onBackPressed() }
            return
        }

        val detailsPresenterSelector = ItemDetailsPresenterSelector(this, isCollectionKind)

        val modelFactory = TvItemDetailsViewModel.Factory(typedItemContext, detailsPresenterSelector)
        // ViewModelProvider is keyed on this fragment, so after recreation the existing model
        // comes back and the factory is not used again.
        model = ViewModelProvider(this, modelFactory)[TvItemDetailsViewModel::class.java]

        // Set up click event listeners
        onItemViewClickedListener = itemClickListener

        // Set up a selection listener
        setOnItemViewSelectedListener(BaseOnItemViewSelectedListener<Any> { viewHolder, item, rowViewHolder, row ->
            model.adapter.value
                ?.onItemSelected(viewHolder, item, rowViewHolder, row as? Row)
        })

        // getLong yields 0 for a missing key, so only a positive id stored by
        // newInstanceForDeepLink starts the fetch.
        arguments?.getLong(DEEP_LINK_VIDEO_ID_EXTRA)?.let { videoId ->
            if (videoId > 0L) {
                fetchAndOpenVideo(videoId)
            }
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Wraps Leanback's own view: the inflated layout receives the details view inside
        // details_container, and the loading overlay is added last so it draws on top.
        return (inflater.inflate(R.layout.fragment_tv_details, container, false) as ViewGroup?).apply {
            this ?: return@apply

            val detailsView = super.onCreateView(inflater, container, savedInstanceState)
            findViewById<FrameLayout>(R.id.details_container).addView(detailsView)

            backgroundImageView = findViewById(R.id.background)
            // The item may not be loaded yet, in which case nothing is drawn here; the item
            // observer in onViewCreated loads the background again once a value arrives.
            loadBlurredBackground()

            loadingView = inflater.inflate(R.layout.loading_overlay, container, false).also { addView(it) }
            loadingView?.visibility = View.GONE
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a model there is nothing to observe; the error dialog from onCreate is all that
        // is shown.
        if (!::model.isInitialized) return

        model.item.observe(viewLifecycleOwner, Observer { item ->
            if (item != null) {
                loadBlurredBackground()
            }
        })

        // Every new adapter gets an isLoading observer. The first false value starts the entrance
        // transition and then removes that observer, so the transition starts only once per
        // adapter.
        model.adapter.observe(viewLifecycleOwner, Observer { adapter ->
            adapter?.isLoading?.observe(viewLifecycleOwner, Observer { isLoading ->
                if (!isLoading) {
                    startEntranceTransition()
                    adapter.isLoading.removeObservers(viewLifecycleOwner)
                }
            })

            this@TvItemDetailsFragment.setAdapter(adapter)
        })

        model.networkState.observe(viewLifecycleOwner, Observer { networkState ->
            when (networkState?.status) {
                NetworkState.Status.RUNNING -> {
                    // The overlay is not queued while an error fragment is shown. Example: a load
                    // that ends after 1 second has left LOADING by the 3000 ms check, so the
                    // overlay never appears.
                    if (childFragmentManager.fragments.none { it is TvErrorFragment }) {
                        // Only show the loading view if there isn't currently an error displayed.
                        // Post a delayed runnable to see if we've exceeded the timeout.
                        view.postDelayed({
                            if (model.networkState.value == NetworkState.LOADING) {
                                loadingView?.visibility = View.VISIBLE
                            }
                        }, 3000)
                    }
                }
                NetworkState.Status.SUCCESS -> {
                    loadingView?.visibility = View.GONE
                    // Also removes an error fragment left by an earlier failure, so a successful
                    // retry returns to the details view.
                    removeErrorFragment(null)
                }
                NetworkState.Status.FAILED -> {
                    loadingView?.visibility = View.GONE
                    if (networkState.exception?.let(::isGeoBlockingException) == true) {
                        // Shows the "Unavailable in your region" screen for geo-restricted content.
                        val product = if (model.contextParent == null || model.item.value !is OttVideo) {
                            null
                        } else {
                            model.contextParent
                        }
                        AnalyticsClient.sendScreenEvent(Screen.UNAVAILABLE_GEOBLOCKED, model.item.value?.id, product)

                        showGeoBlockedError(this, GeoBlockedRetry(this))
                    } else {
                        // Any other failure shows the generic error screen in layout_container,
                        // with a retry callback.
                        showErrorFragment(
                            R.id.layout_container,
                            init = ErrorFragmentInit,
                            retry = ErrorRetry(this)
                        )
                    }
                }
                null -> Unit
            }
        })
    }

    /**
     * Called from the adapter's isLoading observer once the first load has finished.
     */
    override fun startEntranceTransition() {
        super.startEntranceTransition()
        // Give focus to the view on Fire TV
        if (Device.isFireTv()) {
            view?.requestFocus()
        }

        // Enable the detail row for interaction after the transition completes
        AndroidSchedulers.mainThread().scheduleDirect({
            // Runs 500 ms later on the main thread; the view may have been destroyed by then,
            // hence the null-safe lookup.
            view?.findViewById<View>(R.id.body)?.isEnabled = true
        }, 500, TimeUnit.MILLISECONDS)

        // Matches one of the two increments made in onCreate.
        EspressoIdlingResource.decrement()
    }

    override fun onResume() {
        super.onResume()
        if (!::model.isInitialized) return

        // Handles a single item value. The item counts for analytics only while this fragment's
        // view is visible, so a details screen hidden under another one sends no screen event.
        model.item.observeOnce(viewLifecycleOwner) {
            val item = it.takeUnless { view?.visibility != View.VISIBLE }

            if (item != null) {
                val contextParent = model.contextParent
                when (item) {
                    is Video -> {
                        // Collection id comes from a collection parent, falling back to the
                        // video's canonical collection. Example: a product parent gives the
                        // canonical collection id plus the product id.
                        val collectionId = contextParent?.let { (it as? ContextParent.Collection)?.id } ?: item.canonicalCollectionId
                        val productId = (contextParent as? ContextParent.Product)?.id
                        AnalyticsClient.sendScreenEvent(Screen.VIDEO_DETAIL, collectionId, item.id, productId)
                    }
                    else -> {
                        // Every non-Video item, including products and live events, is reported as
                        // a collection detail with its own id as the collection id.
                        AnalyticsClient.sendScreenEvent(Screen.COLLECTION_DETAIL, collectionId = item.id)
                    }
                }
            }

            // Checks the raw value, so a live event starts its live check even when the screen
            // event was skipped.
            if (it is LiveEvent) {
                model.startLiveCheck()
            }
        }
    }

    override fun onPause() {
        super.onPause()

        // Paired with the start in onResume and in onHiddenChanged.
        if (::model.isInitialized) model.stopLiveCheck()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        compositeDisposable.clear()
    }


    /**
     * Both callbacks return false, so Glide still handles the result itself and draws the drawable
     * or placeholder. Each outcome releases one idling count.
     */
    class BackgroundRequestListener : RequestListener<Drawable> {
        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
            EspressoIdlingResource.decrement()
            return false
        }

        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
            EspressoIdlingResource.decrement()
            return false
        }
    }

    /**
     * Sets where the selected details row aligns. A negative offset moves the alignment point
     * above the top of details_frame, by the top offset for videos and by 32dp for other items.
     */
    override fun setupDetailsOverviewRowPresenter(detailsPresenter: FullWidthDetailsOverviewRowPresenter?) {

        val alignmentDef = ItemAlignmentFacet.ItemAlignmentDef().apply {
            itemAlignmentViewId = R.id.details_frame

            // Videos align with the details top offset, other items with a small margin
            itemAlignmentOffset = -(when {
                isDetailsRowCentered() -> resources.getDimensionPixelOffset(R.dimen.tv_item_details_top_offset)
                else -> resources.getDimensionPixelOffset(R.dimen.margin_32dp)
            })

            // With the percent at 0, only the pixel offset from the view's top edge decides the
            // alignment.
            itemAlignmentOffsetPercent = 0f
        }

        val facet = ItemAlignmentFacet().apply {
            alignmentDefs = arrayOf(alignmentDef)
        }

        detailsPresenter?.setFacet(ItemAlignmentFacet::class.java, facet)
    }

    /**
     * Chooses what to play. An OttVideo item plays itself; otherwise a collection's first entry is
     * used. A video is played, a live event opens a new details screen for it, and anything else
     * does nothing.
     */
    private fun startWatching() {
        val firstVideoOrLiveEvent = (adapter as? TvCollectionDetailAdapter)?.firstVideoOrLiveEvent

        val videoId = (model.item.value as? OttVideo)?.id ?: (firstVideoOrLiveEvent as? OttVideo)?.id

        val destinationFragment: Fragment? = when {
            videoId != null -> {
                TvPlaybackFragment(videoId, model.contextParent, true)
            }
            firstVideoOrLiveEvent is LiveEvent -> {
                newInstance(ItemContext<LiveEvent>(firstVideoOrLiveEvent, model.contextParent))
            }
            else -> {
                null
            }
        }

        destinationFragment?.let {
            activity?.navigateToFragment(it)
        }
    }

    override fun onActionClicked(action: Action) {
        when (action) {

            // The main button just starts the media at the beginning, for videos
            // but we handle other states for collections/products
            is TvCallToAction -> {
                when (val callToAction = action.callToAction) {
                    is CallToAction.ResumeWatching -> {
                        // The cast holds only when the call to action wraps an OttVideo; other
                        // item types here would throw.
                        val videoId = (callToAction.itemContext.item as OttVideo).id
                        activity?.navigateToFragment(TvPlaybackFragment(videoId, model.contextParent))
                    }
                    is CallToAction.WatchLive, is CallToAction.StartWatching -> {
                        startWatching()
                    }
                    is CallToAction.Purchase -> {
                        // When we have an unsent receipt, we will need the user to authenticate and/or subscribe in order to
                        // associate the receipt with an account
                        val receiptData = VHXApplication.preferences.unsentReceiptData
                        // There is a pending receipt we need to resume association
                        if (receiptData?.isPending() == true) {
                            // Take the user to the auth gate so they can log in or sign up
                            activity?.navigateToFragment(AuthGateFragment.newInstance(
                                AuthGateFragment.FirstStep.RESUME_ASSOCIATION
                            ))
                        }
                        else if (VHXApplication.preferences.unsentReceiptData == null) {
                            // Check for load or access errors
                            val productAccessInfo = callToAction.productAccessInfo
                            // A load error refreshes the buttons so access info is fetched again.
                            // An available product opens the TVOD gate for the current item
                            // context. In any other case the click does nothing.
                            when {
                                productAccessInfo.loadError != null -> {
                                    refreshActions()
                                }
                                productAccessInfo.isAvailable -> {
                                    model.itemContext.value?.let { itemContext ->
                                        activity?.navigateToFragment(
                                            TvodGateFragment.newInstance(itemContext,
                                                Screen.COLLECTION_DETAIL
                                            )
                                        )
                                    }

                                }
                            }
                        }
                        else {
                            // An unsent receipt still needs the auth gate to resume association
                            activity?.navigateToFragment(AuthGateFragment.newInstance(
                                AuthGateFragment.FirstStep.RESUME_ASSOCIATION
                            ))
                        }
                    }
                    is CallToAction.Authenticate -> {
                        // Opens the auth gate at sign-up, passing true as its second argument.
                        activity?.navigateToFragment(AuthGateFragment.newInstance(
                            AuthGateFragment.FirstStep.SIGN_UP, true)
                        )
                    }
                    is CallToAction.Subscribe -> {
                        // Amazon installs go through sign up first when the viewer isn't logged in
                        if (VHXApplication.wasInstalledFromAmazon && !VHXApplication.preferences.isLoggedIn) {
                            activity?.navigateToFragment(AuthGateFragment.newInstance(AuthGateFragment.FirstStep.SIGN_UP))
                        } else {
                            activity?.navigateToFragment(SubscriptionGateFragment())
                        }
                    }
                    is CallToAction.SetReminder -> {
                    }
                    is CallToAction.HowToWatch -> {
                        // Shows the dialog explaining the content cannot be bought on TV.
                        showTvTvodUnavailableError(this)
                    }
                }
            }

            is StartOver -> {
                startWatching()
            }

            // The trailer button opens trailer
            is Trailer -> {
                // Takes the trailer id from a Collection or an OTTProduct; for other items, or
                // when no id is set, the click is ignored.
                val trailerVideoId = (model.item.value as? Collection)?.trailerId
                    ?: (model.item.value as? OTTProduct)?.trailerVideoId
                    ?: return

                activity?.navigateToFragment(
                    TvPlaybackFragment(trailerVideoId, model.contextParent)
                )
            }

            is MyList -> model.toggleMyList()

            // The metadata btn opens a dialog with more information
            is Metadata -> {
                // The dialog is filled only for MetadataHolder items, and a parent series is
                // listed only when it has an id.
                val metadataDialog = TvMetadataDialog().apply {

                    val metadataHolder = model.item.value as? MetadataHolder
                    metadataHolder?.let { holder ->
                        val metadata = holder.metadata
                        setMetadata(
                            parentSeries = metadata?.series?.takeIf { it.id != null },
                            cast = metadata?.cast,
                            crew = metadata?.crew,
                            genres = metadata?.genres,
                            tags = metadata?.tags
                        )
                    }

                    onItemSelected = setOnItemSelected@{ item ->
                        when (item) {
                            is Series -> {
                                // Opens the series as a bare Collection carrying only its id,
                                // keeping the current parent context; the new details fragment
                                // loads everything else.
                                val seriesId = item.id ?: return@setOnItemSelected
                                val hostActivity = this@TvItemDetailsFragment.activity ?: return@setOnItemSelected
                                val seriesCollection = Collection().apply {
                                    id = seriesId
                                }
                                val contextParent = model.itemContext.value?.parent
                                hostActivity.navigateToFragment(newInstance(ItemContext<Item>(seriesCollection, contextParent)))
                            }
                            is SearchableMetadata -> {
                                // Any other searchable metadata (cast, crew, genre, tag) opens a
                                // grid of matching videos.
                                startSearchFragment(item)
                            }
                        }
                    }
                }

                // Shown in the child fragment manager, where onHiddenChanged later looks for it by
                // its class name.
                metadataDialog.show(childFragmentManager)
            }

        }

    }

    /**
     * Runs when another fragment is placed over this one or removed again, for example when
     * playback is opened and the user comes back.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!::model.isInitialized) return

        if (!hidden) {
            // Return the focus to the correct button when navigating back to the details screen
            refreshActions()
            view?.requestFocus()
        }

        // Notify the adapter's items for potentially changed event state
        adapter.takeUnless { hidden }?.let { adapter ->
            (0 until adapter.size()).forEach { i ->
                (adapter[i] as? ListRow)?.adapter?.let { rowAdapter ->
                    rowAdapter.notifyItemRangeChanged(0, rowAdapter.size())
                }
            }
        }

        // If the metadata dialog is visible, hide it or show it
        (childFragmentManager.findFragmentByTag(TvMetadataDialog::class.java.name) as? TvMetadataDialog)?.let { dialog ->
            // Indicate whether the dialog should be hidden based on visibility of the fragment
            if (hidden) {
                dialog.dialog?.hide()
            } else {
                // Focus is restored before the dialog is shown again, so the same entry stays
                // selected.
                dialog.restoreFocus()
                dialog.dialog?.show()
            }
        }

        // The live check runs only while the screen is visible. This branch restarts it on every
        // show, whatever the item type.
        if (hidden) {
            model.stopLiveCheck()
        } else {
            model.startLiveCheck()
        }
    }

    /**
     * Builds a metadata search grid. The title is the capitalized query value, for example "drama"
     * becomes "Drama". Collection id comes from a collection parent or a Video's canonical
     * collection, video id from an OttVideo item, and product id from an OTTProduct item.
     */
    private fun startSearchFragment(searchableMetadata: SearchableMetadata) {
        val dataSource: PagedDataSource = MetadataSearchVideoDataSource(searchableMetadata)
        val title = searchableMetadata.queryValue.capitalize(Locale.getDefault())
        val contextParent = model.contextParent
        val collectionId = (contextParent as? ContextParent.Collection)?.id ?: (model.item.value as? Video)?.canonicalCollectionId
        val videoId = (model.item.value as? OttVideo)?.id
        val productId = (model.item.value as? OTTProduct)?.id
        val fragment = TvItemsGridFragment.newInstance(
            title = title,
            dataSource = dataSource,
            screen = Screen.METADATA_SEARCH,
            collectionId = collectionId,
            videoId = videoId,
            productId = productId,
        )

        activity?.navigateToFragment(fragment)
    }

    /**
     * Fetches from the remote API on the IO scheduler; on success it opens playback with the
     * requested id and ignores the fetched object. Errors go to FetchErrorHandler.
     */
    private fun fetchAndOpenVideo(videoId: Long) {
        BrandInteractor.siteApiClient.video(videoId)
            .get(VimeoOTTApiClient.FetchPriorityStrategy.REMOTE)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = FetchErrorHandler, onNext = {
                activity?.navigateToFragment(
                    TvPlaybackFragment(videoId, model.contextParent)
                )
            })
            .addTo(compositeDisposable)
    }

    /**
     * Returns null when there is no model, no image view yet or no blurred 16:9 thumbnail.
     * Otherwise it shows the theme placeholder, then cross-fades over CROSS_FADE_DURATION (200 ms)
     * to the blurred image.
     */
    private fun loadBlurredBackground(): ViewTarget<ImageView, Drawable>? {
        if (!::model.isInitialized) return null
        return backgroundImageView?.let { imageView ->
            val requests = GlideApp.with(imageView.context.applicationContext)
            model.item.value?.thumbnails?.aspectRatio16by9?.blurred?.let { blurred ->
                requests.load(blurred)
                    .placeholder(ThemeManager.getPlaceholderDrawable(imageView.context))
                    .transition(DrawableTransitionOptions.with { _, _ ->
                        DrawableCrossFadeTransition(CROSS_FADE_DURATION, false)
                    })
                    .addListener(BackgroundRequestListener())
                    .into(imageView)
            }
        }
    }

    /**
     * Videos get the larger top offset in setupDetailsOverviewRowPresenter.
     */
    private fun isDetailsRowCentered(): Boolean = model.item.value is Video

    /**
     * Only works for a TvItemDetailsAdapter; subscribing starts the button update, and its result
     * is ignored.
     */
    private fun refreshActions() {
        (adapter as? TvItemDetailsAdapter)?.updateActionButtons()?.subscribe { _, _ -> }
    }

    /**
     * Hides the base getter with the home activity type; when hosted by any other activity it is
     * null, so every navigateToFragment call here does nothing.
     */
    val activity: TvHomeActivity?
        get() = super.getActivity() as? TvHomeActivity

    companion object {
        /**
         * Bundle key prefix for the item context; the item type key is read under this prefix too.
         */
        const val ITEM = "TvItemDetailsFragment.Item"

        private const val CROSS_FADE_DURATION = 200
        private const val ITEM_TYPE_ARGUMENT_KEY = "FragmentBundleHelper.ItemType"
        private const val DEEP_LINK_VIDEO_ID_EXTRA = "video.id"

        /**
         * Stores the item context under ITEM, which onCreate reads back with getTypedItemContext.
         */
        fun newInstance(itemContext: ItemContext<*>): TvItemDetailsFragment {
            return TvItemDetailsFragment().apply {
                arguments = Bundle().apply {
                    with(FragmentBundleHelper) {
                        putItemContext(ITEM, itemContext)
                    }
                }
            }
        }

        /**
         * Creates a TvItemDetailsFragment for deep linking
         * @param collectionId the ID of the collection to display
         * @param videoId the ID of a video to automatically open/play (optional)
         */
        fun newInstanceForDeepLink(collectionId: Long, videoId: Long, contextParent: ContextParent? = null): TvItemDetailsFragment {
            // A deep link carries only the collection id, so a bare Collection is built and loaded
            // by the view model. The extra video id makes onCreate fetch and play that video when
            // it is positive.
            val collection = Collection().apply {
                id = collectionId
            }
            return newInstance(ItemContext<Item>(collection, contextParent)).apply {
                // Add videoId argument to trigger auto-play in onCreate
                arguments?.putLong(DEEP_LINK_VIDEO_ID_EXTRA, videoId)
            }
        }
    }
}
