/*
 * Runs the TV search screen: a leanback rows fragment of results sits under a custom search bar,
 * and all results, search state and the last query live in the adapter of a view model scoped to
 * the activity. A submitted query sets up data sources and refreshes the model, and the adapter's
 * search state then drives the spinner, the search bar's visibility and the error fragment. A
 * speech recognizer is created on resume and destroyed on pause, and the microphone permission
 * result can start voice search, offer a retry or open app settings. onKeyDown moves focus between
 * the speech orb, the search field and the results grid. Grid scrolling moves the search bar and
 * title by the scroll delta, and that offset is kept for when the view is rebuilt.
 */
package tv.vhx.tv.home.search

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.speech.SpeechRecognizer
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.SearchBar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.video.Video
import tv.vhx.dialog.requestMicPermissionRetry
import tv.vhx.dialog.showMicPermissionDeniedMessage
import tv.vhx.extension.children
import tv.vhx.extension.inflate
import tv.vhx.extension.removeErrorFragment
import tv.vhx.extension.setMargins
import tv.vhx.extension.showErrorFragment
import tv.vhx.tv.details.TvItemDetailsFragment
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.home.search.ui.SearchFrameLayout
import tv.vhx.tv.home.search.ui.TvSearchBar
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Branded
import tv.vhx.util.SwitchApiBaseUrl

/**
 * Implements both SearchBar listener interfaces so the TvSearchBar can report queries and ask for
 * microphone permission through this fragment.
 */
class TvSearchFragment : RowsSupportFragment(), SearchBar.SearchBarPermissionListener, SearchBar.SearchBarListener {

    // Properties
    // Lateinit
    internal lateinit var model: TvSearchViewModel
    // Private
    private var speechRecognizer: SpeechRecognizer? = null
    /**
     * Loading overlay stacked over the results; it stays null if the layout has no
     * resultsContainer.
     */
    private var spinner: View? = null
    /**
     * Offset accumulated from grid scrolls and shared by the search bar and the title; as a
     * fragment field it outlives the view and is reapplied in onViewCreated.
     */
    private var searchBarTranslationY = 0f

    // Static
    companion object {
        /**
         * Focus indices as getFocusedRowIndex computes them, where grid positions are shifted up
         * by one to make room for the bar.
         */
        const val SEARCH_BAR_ROW = 0
        const val VIDEOS_ROW = 1
        /**
         * Only passed to requestPermissions; the result handler finds RECORD_AUDIO in the
         * permissions array rather than checking this code.
         */
        const val AUDIO_PERMISSION_REQUEST_CODE = 0
    }

    // Methods
    // Fragment
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // model is assigned only when an activity is attached, and the adapter read below needs
        // it, so onCreate expects to run attached.
        activity?.let { activity ->
            // Refresh the items whenever the subscription status changes
            AccessApiClient.subscriptionStatusLiveData.observe(this) { _ ->
                adapter?.let { it.notifyItemRangeChanged(0, it.size()) }
            }

            // Activity scope lets the adapter, results and last query survive this fragment being
            // recreated.
            model = ViewModelProviders.of(activity).get(TvSearchViewModel::class.java)
        }

        adapter = model.adapter

        onItemViewClickedListener = ItemViewClickedListener()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Create the layout
        val layout = inflater.inflate(R.layout.fragment_tv_search, container, false)

        // Create the spinner
        layout.findViewById<ViewGroup?>(R.id.resultsContainer)?.let { resultsContainer ->
            resultsContainer.addView(super.onCreateView(inflater, container, savedInstanceState))

            // Added after the rows view, so it draws on top of the results.
            spinner = resultsContainer.inflate(R.layout.loading_overlay).apply {
                // Bottom margin is four times margin_32dp.
                setMargins(bottom = resources.getDimensionPixelSize(R.dimen.margin_32dp) * 4)

                // Mirrors the current state so a search still running when the view is rebuilt
                // keeps its spinner; INVISIBLE keeps its layout space.
                visibility = if (model.adapter.searchState.value == TvSearchAdapter.SearchState.SEARCHING) {
                    View.VISIBLE
                } else {
                    View.INVISIBLE
                }
            }

            resultsContainer.addView(spinner)
        }

        return layout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Show/hide the spinner as necessary
        model.adapter.searchState.observe(viewLifecycleOwner) { state ->
            when (state) {
                TvSearchAdapter.SearchState.SEARCHING -> {
                    setSearchBarVisible(true)
                    spinner?.visibility = View.VISIBLE
                }
                // The error fragment's action retries through model.refresh().
                TvSearchAdapter.SearchState.ERROR -> {
                    // Hide the spinner
                    spinner?.visibility = View.INVISIBLE
                    // Hide the search bar
                    setSearchBarVisible(false)
                    // Show the error fragment
                    showErrorFragment(R.id.errorContainer, action = { model.refresh() })
                }
                // Both result outcomes clear any error fragment; states not listed here leave the
                // UI as it is.
                TvSearchAdapter.SearchState.RESULTS, TvSearchAdapter.SearchState.NO_RESULTS -> {
                    setSearchBarVisible(true)
                    spinner?.visibility = View.INVISIBLE
                    removeErrorFragment(null)
                }
                else -> Unit
            }
        }

        // Restore the search bar position
        searchBarTranslationY = when (adapter.size()) {
            0 -> 0f
            else -> searchBarTranslationY
        }
        // With no rows there is nothing to scroll back, so the offset resets to 0; title and bar
        // always get the same offset to stay aligned.
        view.findViewById<TvSearchBar>(R.id.searchBar).translationY = searchBarTranslationY
        view.findViewById<AppCompatTextView>(R.id.searchTitle).translationY = searchBarTranslationY

        // Must follow view creation because setupSearchUi uses requireView and verticalGridView.
        setupSearchUi()

        setOnItemViewSelectedListener { itemViewHolder, item, rowViewHolder, row ->
            model.adapter.onItemSelected(
                itemViewHolder,
                item,
                rowViewHolder,
                (row as? ListRow)
            )
        }

        // Notify the host that the view is created and the data is ready
        mainFragmentAdapter?.fragmentHost?.apply {
            // Runs only when a fragment host is present; view-created is reported before
            // data-ready.
            notifyViewCreated(mainFragmentAdapter)
            notifyDataReady(mainFragmentAdapter)
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        // Clear the field and focus the search bar when there is no previous query
        if (model.adapter.lastQuery.isNullOrEmpty()) {
            // With no earlier query, e.g. on first open, the field is emptied and the search frame
            // is told to focus the bar.
            requireView().findViewById<TvSearchBar>(R.id.searchBar)?.searchField?.text?.clear()
            requireView().findViewById<SearchFrameLayout>(R.id.searchFrame)?.setFocusSearchBar(true)
        }
    }

    override fun onResume() {
        super.onResume()

        // Created at most once per resume and only when the bar allows voice search; onPause
        // releases it, so each resume gets a fresh recognizer.
        if (speechRecognizer == null && requireView().findViewById<TvSearchBar>(R.id.searchBar).allowVoiceSearch) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context)
            requireView().findViewById<TvSearchBar>(R.id.searchBar).setSpeechRecognizer(speechRecognizer)
        }
    }

    override fun onPause() {
        // Released before super.onPause, and releaseRecognizer calls requireView, so the view must
        // still exist here.
        releaseRecognizer()
        super.onPause()
    }

    /**
     * Called by the search bar when it needs the microphone, and again from the retry dialog.
     */
    override fun requestAudioPermission() {
        requestPermissions(
            arrayOf(Manifest.permission.RECORD_AUDIO),
            AUDIO_PERMISSION_REQUEST_CODE
        )
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // -1 when RECORD_AUDIO is absent, in which case nothing below runs.
        val audioPermissionIndex = permissions.indexOf(Manifest.permission.RECORD_AUDIO)

        activity?.takeIf { audioPermissionIndex >= 0 }?.let { activity ->
            val granted = grantResults.getOrNull(audioPermissionIndex) == PackageManager.PERMISSION_GRANTED
            // The rationale check is true after a plain denial, which leads to the retry dialog;
            // when it is false the else branch sends the user to app settings.
            val grantFailedOnce = !granted &&
                    ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)

            when {
                // After 500 ms the speech orb is clicked so voice search starts; the bar is looked
                // up again inside the delayed block.
                granted -> requireView().findViewById<TvSearchBar?>(R.id.searchBar)?.postDelayed({
                    requireView().findViewById<TvSearchBar?>(R.id.searchBar)?.speechOrb?.performClick()
                }, 500)
                grantFailedOnce -> {
                    requestMicPermissionRetry(activity.supportFragmentManager) { requestAudioPermission() }
                }
                else -> {
                    showMicPermissionDeniedMessage(activity.supportFragmentManager) {
                        context?.let { context ->

                            val intent = Intent().apply {
                                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                // Opens the details settings page for package Branded.appId.
                                data = Uri.fromParts("package", Branded.appId, null)
                            }

                            context.startActivity(intent)
                        }
                    }
                }
            }
        }
    }

    override fun onSearchQueryChange(query: String?) = Unit

    override fun onSearchQuerySubmit(query: String?) {

        // Signs out through TvHomeActivity and evaluates to Unit; passed to
        // SwitchApiBaseUrl.check.
        val onDevDirectTapped = { (activity as? TvHomeActivity)?.signOut(); Unit }

        // If we received the proper search query, request the API again!
        query?.let {
            // A query equal to the last one is ignored, and a query that SwitchApiBaseUrl.check
            // returns true for is used up there without searching; data sources must be set before
            // refresh.
            if (query != model.adapter.lastQuery && !SwitchApiBaseUrl.check(query, onDevDirectTapped)) {
                model.setupSearchDataSources(query)
                model.refresh()
            }
        }
    }

    override fun onKeyboardDismiss(query: String?) = Unit

    /**
     * The query-change, keyboard, alignment and expand callbacks do nothing, and no
     * MainFragmentRowsAdapter is given to a host.
     */
    override fun setAlignment(windowAlignOffsetFromTop: Int) = Unit

    override fun getMainFragmentRowsAdapter(): BrowseSupportFragment.MainFragmentRowsAdapter<*>? = null

    override fun setExpand(expand: Boolean) = Unit

    private fun setSearchBarVisible(visible: Boolean) {
        // INVISIBLE rather than GONE, so the bar keeps its space and the layout does not shift.
        if (visible) {
            requireView().findViewById<TvSearchBar>(R.id.searchBar)?.visibility = View.VISIBLE
        } else {
            requireView().findViewById<TvSearchBar>(R.id.searchBar)?.visibility = View.INVISIBLE
        }
    }

    private fun releaseRecognizer() {
        // Does nothing when no recognizer is held; the bar is detached before the recognizer is
        // destroyed.
        if (speechRecognizer != null) {
            requireView().findViewById<TvSearchBar>(R.id.searchBar).setSpeechRecognizer(null)
            speechRecognizer?.destroy()
            speechRecognizer = null
        }
    }

    /**
     * Finds the currently focused row, indexing the vertical grid view. Also checks for the SearchBar
     * row.
     */
    private fun getFocusedRowIndex(): Int {
        // Returns 0 for the bar; with nothing in the grid focused the expression gives -1 + 1,
        // which is also 0.
        if (requireView().findViewById<TvSearchBar>(R.id.searchBar).hasFocus()) {
            return SEARCH_BAR_ROW
        }

        // SearchBar is always at 0, so the grid's adapter positions are always one-up
        return (verticalGridView.children().firstOrNull { child -> child.hasFocus() }?.let(verticalGridView::getChildAdapterPosition) ?: -1) + 1
    }

    /**
     * true consumes the key and false leaves default handling; the DOWN branch can return null
     * when verticalGridView is null.
     */
    fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean? = when (keyCode) {
        KeyEvent.KEYCODE_DPAD_DOWN -> {
            // Move focus from the search bar down to the results
            if (requireView().findViewById<TvSearchBar?>(R.id.searchBar)?.hasFocus() == true) {
                when {
                    // With no results the key is swallowed so focus stays on the bar.
                    model.adapter.searchState.value == TvSearchAdapter.SearchState.NO_RESULTS
                            -> true
                    else -> verticalGridView?.requestFocus()
                }
            } else {
                false
            }
        }
        KeyEvent.KEYCODE_DPAD_UP -> {
            // Check for searchbar focus
            if (requireView().hasFocus() && getFocusedRowIndex() <= VIDEOS_ROW) {
                requireView().run {
                    findViewById<TvSearchBar?>(R.id.searchBar)?.speechOrb?.requestFocus()
                        ?: findViewById<TvSearchBar?>(R.id.searchBar)?.searchField?.requestFocus()
                        ?: false
                }
            } else {
                false
            }
        }
        KeyEvent.KEYCODE_DPAD_LEFT -> {
            // Only focus speech orb if search field is currently focused
            if (requireView().findViewById<TvSearchBar>(R.id.searchBar).searchField.hasFocus()) {
                // LEFT only moves from the search field to the orb; RIGHT below makes the reverse
                // move.
                requireView().findViewById<TvSearchBar?>(R.id.searchBar)?.speechOrb?.requestFocus()
                    ?: false
            } else {
                false
            }
        }
        KeyEvent.KEYCODE_DPAD_RIGHT -> {
            // If speech orb is focused, hand focus to search field
            val speechOrbIsFocused =
                requireView().findViewById<TvSearchBar?>(R.id.searchBar)?.speechOrb?.hasFocus() == true

            when {
                speechOrbIsFocused -> requireView().findViewById<TvSearchBar?>(R.id.searchBar)?.searchField
                    ?.requestFocus()
                    ?: false
                else -> false
            }
        }
        else -> false
    }

    private fun setupSearchUi() {
        // Set the search bar listeners and restore the last query
        requireView().findViewById<TvSearchBar>(R.id.searchBar)?.apply {
            setSearchBarListener(this@TvSearchFragment)
            setPermissionListener(this@TvSearchFragment)

            // Restores the previous query text into the bar.
            val query = model.adapter.lastQuery
            if (query != null) {
                setSearchQuery(query)
            }
        }

        // Gaining focus marks the bar as focused; losing it clears that mark only when the grid
        // has taken focus.
        requireView().findViewById<TvSearchBar>(R.id.searchBar).setOnFocusChanged(listener = { hasFocused ->
            when {
                hasFocused -> requireView().findViewById<SearchFrameLayout>(R.id.searchFrame).setFocusSearchBar(true)
                else -> if (verticalGridView?.hasFocus() == true) {
                    requireView().findViewById<SearchFrameLayout>(R.id.searchFrame).setFocusSearchBar(false)
                }
            }
        })

        verticalGridView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                with(requireView().findViewById<TvSearchBar>(R.id.searchBar)) {
                    // Subtracting dy means a 40 px scroll down lifts the bar by 40 px; there is no
                    // clamp, so the offset keeps building across scrolls.
                    translationY += -dy
                }

                searchBarTranslationY = requireView().findViewById<TvSearchBar>(R.id.searchBar).translationY
                requireView().findViewById<AppCompatTextView>(R.id.searchTitle).translationY = searchBarTranslationY
            }
        })
    }

    /**
     * Sends the analytics event whether or not the activity is a TvHomeActivity, but navigates
     * only when it is; items other than Video and Collection are ignored.
     */
    private inner class ItemViewClickedListener : OnItemViewClickedListener {
        override fun onItemClicked(
            itemViewHolder: Presenter.ViewHolder,
            item: Any,
            rowViewHolder: RowPresenter.ViewHolder,
            row: Row
        ) {
            if (item is Video) {
                // send analytics to the server
                AnalyticsClient.sendEvent(
                    PlatformEventType.SEARCH_ITEM_SELECTED,
                    videoId = item.id,
                    videoTitle = item.title
                )

                (activity as? TvHomeActivity)?.also { activity ->
                    activity.navigateToFragment(TvItemDetailsFragment.newInstance(ItemContext(item, null)))
                }
            } else if (item is tv.vhx.api.models.collection.Collection) {
                // send analytics to the server
                AnalyticsClient.sendEvent(
                    PlatformEventType.SEARCH_ITEM_SELECTED,
                    collectionId = item.id,
                    collectionTitle = item.title
                )

                (activity as? TvHomeActivity)?.also { activity ->
                    activity.navigateToFragment(TvItemDetailsFragment.newInstance(ItemContext(item)))
                }
            }
        }
    }
}
