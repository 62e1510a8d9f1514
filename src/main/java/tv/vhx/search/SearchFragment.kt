/*
 * Search screen that shows recent searches until the user submits a query, then fills a two-tab
 * pager (videos and collections) from the view model's paged results. A submitted query flows from
 * queryListener to search(), which records lastQuery, clears both tab adapters and asks the view
 * model to search. The LiveData observers registered in onViewCreated feed each tab's adapter and
 * its searching or error state. Once the view model reports both first pages loaded,
 * onBothTabsReady saves the query as a recent search and may switch to the tab that has results.
 * The fragment switches visibility among the suggestion list, the pager and the message layout,
 * and only one of the first two is shown at a time.
 */
package tv.vhx.search

import android.app.SearchManager
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.view.ViewCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.video.Video
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.collection.VHXListItemHolder.ListItemAction
import tv.vhx.controllers.ItemActionsController
import tv.vhx.extension.lazyBind
import tv.vhx.ui.ItemActionsDialog
import tv.vhx.util.Device
import tv.vhx.util.NetworkState
import tv.vhx.util.SafeLinearLayoutManager
import tv.vhx.util.connectivity.NoNetworkOverlayBaseFragment
import tv.vhx.util.download.ConnectivityHelper
import tv.vhx.video.VideoDetailsFragment

/**
 * Owns the search UI state; every view and the view model are nullable, so each access is a safe
 * call that does nothing before the view or the model exists.
 */
internal class SearchFragment : NoNetworkOverlayBaseFragment() {

    // region Data
    // ---------------------------------------------------------------------------------------------

    private var itemActionDialog: ItemActionsDialog? = null

    /**
     * Created in onCreate; null before then.
     */
    private var searchViewModel: SearchViewModel? = null

    /**
     * Query last passed to search. It is used to skip repeated submissions, is restored into the
     * SearchView in setupSearch, is re-sent on network retry and is stored as a recent search. The
     * close button resets it to empty.
     */
    private var lastQuery = ""

    /**
     * Assigned in setupSearch from the inflated layout, so it stays null until onViewCreated has
     * run.
     */
    private var searchView: SearchView? = null

    /**
     * Views resolved by id through lazyBind; the nullable types let every caller tolerate a
     * missing view.
     */
    private val tabLayout by lazyBind<TabLayout?>(R.id.search_tab_bar)

    private val searchViewPager by lazyBind<ViewPager?>(R.id.search_pager)

    private val messageLayout by lazyBind<View>(R.id.search_message_layout)

    private val message by lazyBind<TextView?>(R.id.search_message)

    private val suggestionList by lazyBind<RecyclerView?>(R.id.search_suggestions)

    private val compositeDisposable = CompositeDisposable()

    companion object {
        // Pager positions that onBothTabsReady compares with currentItem when choosing which tab
        // to show.
        const val VIDEOS_TAB = 0
        const val COLLECTIONS_TAB = 1

        private const val COLOR_EXTRA = "Search.color"

        // Milliseconds for the tab bar show and hide animations; hideTabs uses 0 instead when
        // asked not to animate.
        private const val ANIMATION_DURATION = 150L

        // Stores colorExtra in the arguments under COLOR_EXTRA, or -1 when the caller passes none.
        fun newInstance(colorExtra: Int = -1): SearchFragment {
            return SearchFragment().apply {
                arguments = Bundle().apply {
                    putInt(COLOR_EXTRA, colorExtra)
                }
            }
        }
    }

    // region Getters & Setters

    override fun getScreen(): Screen {
        return Screen.SEARCH
    }

    /**
     * Reads the adapter back from the pager with a safe cast, so it is null when the pager is
     * missing or holds another adapter type. The setter writes straight to the pager.
     */
    private var searchPagerAdapter: SearchPagerAdapter?
        get() = searchViewPager?.adapter as? SearchPagerAdapter
        set(value) {
            searchViewPager?.adapter = value
        }

    /**
     * Same pattern for the suggestion list: null when the list is missing or has another adapter
     * type.
     */
    private var suggestionAdapter: SearchSuggestionAdapter?
        get() = suggestionList?.adapter as? SearchSuggestionAdapter
        set(value) {
            suggestionList?.adapter = value
        }

    // endregion
    // endregion

    // region Life Cycle
    // ---------------------------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        // Scoped to this fragment through ViewModelProvider(this), so the same view model and its
        // LiveData survive configuration changes.
        searchViewModel = ViewModelProvider(this).get(SearchViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflate(inflater, R.layout.fragment_search, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Adapters are created here, before the observers below, so that results delivered to the
        // observers have adapters to land in.
        setupViews(view.context)
        setupSearch()

        // Initial state: a greeting message and no pager until a query is submitted.
        message?.text = getString(R.string.search_greetings_message_text)
        searchViewPager?.visibility = View.GONE

        updateBottomPadding()

        // Each list observer submits its own page and then checks both. Whichever of the two lands
        // last triggers onBothTabsReady, and later submissions call it again while the view model
        // still reports both first pages loaded.
        searchViewModel?.videoResults?.observe(viewLifecycleOwner, { pagedList ->
            searchPagerAdapter?.videoAdapter?.submitList(pagedList)

            if (searchViewModel?.loadedBothFirstPages() == true) {
                onBothTabsReady()
            }
        })

        searchViewModel?.collectionResults?.observe(viewLifecycleOwner, { pagedList ->
            searchPagerAdapter?.collectionAdapter?.submitList(pagedList)

            if (searchViewModel?.loadedBothFirstPages() == true) {
                onBothTabsReady()
            }
        })

        // RUNNING puts only that tab into the searching stage; FAILED from either source goes to
        // onSearchError; other statuses are ignored.
        searchViewModel?.videoNetworkState?.observe(viewLifecycleOwner, {
            when (it.status) {
                NetworkState.Status.RUNNING -> searchPagerAdapter?.videoAdapter?.setStage(SearchAdapter.Stage.SEARCHING)
                NetworkState.Status.FAILED -> onSearchError()
                else -> {}
            }
        })

        searchViewModel?.collectionNetworkState?.observe(viewLifecycleOwner, {
            when (it.status) {
                NetworkState.Status.RUNNING -> searchPagerAdapter?.collectionAdapter?.setStage(SearchAdapter.Stage.SEARCHING)
                NetworkState.Status.FAILED -> onSearchError()
                else -> {}
            }
        })
    }

    override fun onResume() {
        super.onResume()

        // Recent searches are reloaded from RecentSearch on every resume.
        refresh()
    }

    override fun onEnteredForeground() {
        super.onEnteredForeground()

        updateBottomPadding()
        refresh()
    }

    override fun onPause() {
        super.onPause()

        // Closes any options dialog opened from searchListener so it does not stay up while the
        // fragment is paused.
        itemActionDialog?.dismiss()
    }

    override fun onBackPressed(): Boolean {
        hideKeyboard()

        return false
    }

    override fun onTabBarHeightChanged() {
        super.onTabBarHeightChanged()

        updateBottomPadding()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Forces the pager to rebuild its pages after the configuration change.
        searchPagerAdapter?.notifyDataSetChanged()
    }

    override fun onNetworkRetry() {
        super.onNetworkRetry()
        // force = true bypasses the same-query check in search, so the last query is sent again
        // even though it equals lastQuery.
        search(lastQuery, true)
    }

    // endregion

    // region Setup
    // ---------------------------------------------------------------------------------------------

    private fun setupViews(context: Context) {
        suggestionList?.layoutManager = SafeLinearLayoutManager(context)

        val adapter: SearchSuggestionAdapter = SearchSuggestionAdapter(context)
        // Tapping a recent search sets the query with submit = true, which runs
        // queryListener.onQueryTextSubmit. Clearing one removes it from storage and from the
        // adapter, and the message layout reappears when the list becomes empty.
        adapter.setListener {
            when (it) {
                is SearchSuggestionAdapter.SuggestionSelectedResult.OnRecentSelected -> {
                    searchView?.setQuery(it.text, true)
                }
                is SearchSuggestionAdapter.SuggestionSelectedResult.OnRecentCleared -> {
                    RecentSearch.clearRecentSearch(context, it.text)
                    adapter.remove(it.position)

                    if (adapter.itemCount == 0) messageLayout?.visibility = View.VISIBLE
                }
            }
        }
        suggestionAdapter = adapter

        // Item taps in either tab go to searchListener; the second argument lets the pager hide
        // the keyboard.
        searchPagerAdapter = SearchPagerAdapter(searchListener, { hideKeyboard() })

        tabLayout?.let {
            it.setupWithViewPager(searchViewPager)

            // Selecting a tab also moves the pager. hideTabs(false) then starts the tab bar
            // hidden, using a zero-length animation.
            it.addOnTabSelectedListener(object : TabLayout.ViewPagerOnTabSelectedListener(searchViewPager) {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    searchViewPager?.currentItem = tab.position
                }
            })

            hideTabs(false)
        }

        searchViewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Swiping the pager selects the matching tab, posted to the UI handler so the
            // selection runs after the current page-change callback returns.
            override fun onPageSelected(position: Int) {
                val tab = tabLayout?.getTabAt(position)

                VHXApplication.getUiHandler().post {
                    tab?.select()
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
    }

    /**
     * Returns early if either result list has no value yet. Example: the Videos tab is showing
     * with 0 videos and 3 collections, so it switches to Collections; with both tabs empty, or
     * both holding results, the current tab stays.
     */
    private fun onBothTabsReady() {
        val videoResults = searchViewModel?.videoResults?.value ?: return
        val hasVideoResults = videoResults.isNotEmpty()

        val collectionResults = searchViewModel?.collectionResults?.value ?: return
        val hasCollectionResults = collectionResults.isNotEmpty()

        hideNoNetworkOverlay()

        context?.let {
            // The query is inserted at the top of the suggestions, and the message hidden, only
            // when it is not blank and RecentSearch.addRecentSearch returns true.
            if (!lastQuery.isBlank() && RecentSearch.addRecentSearch(it, lastQuery)) {
                suggestionAdapter?.add(lastQuery, 0)
                messageLayout?.visibility = View.GONE
            }
        }

        searchPagerAdapter?.videoAdapter?.setStage(SearchAdapter.Stage.LOADED)
        searchPagerAdapter?.collectionAdapter?.setStage(SearchAdapter.Stage.LOADED)

        searchViewPager?.apply {
            // Switch to the tab that has results when the current one is empty.
            if (currentItem == VIDEOS_TAB && !hasVideoResults && hasCollectionResults) {
                currentItem = COLLECTIONS_TAB
            } else if (currentItem == COLLECTIONS_TAB && hasVideoResults && !hasCollectionResults) {
                currentItem = VIDEOS_TAB
            }
        }
    }

    private fun onSearchError() {
        // With no network and the first pages not both loaded, the full-screen overlay is shown.
        // Otherwise both tabs leave the searching stage and a toast shows the title and message on
        // two lines.
        if (!ConnectivityHelper.hasNetworkAccess && searchViewModel?.loadedBothFirstPages() != true) {
            showNoNetworkOverlay()
        } else {
            val errorTitle = getString(R.string.search_no_connection_title_error)
            val errorMessage = getString(R.string.search_no_connection_message_error)
            val errorText = "$errorTitle\n$errorMessage"

            searchPagerAdapter?.videoAdapter?.setStage(SearchAdapter.Stage.LOADED)
            searchPagerAdapter?.collectionAdapter?.setStage(SearchAdapter.Stage.LOADED)

            VHXApplication.showToast(errorText)
        }
    }

    private fun setupSearch() {
        // Wires the SearchView to the searchable configuration of the hosting activity's component
        // and restores lastQuery without submitting it.
        searchView = findViewById<SearchView?>(R.id.search_view)?.also {
            val ctx = it.context

            val searchManager = ctx?.getSystemService(Context.SEARCH_SERVICE) as? SearchManager
            val searchable = searchManager?.getSearchableInfo(activity?.componentName)

            it.setQuery(lastQuery, false)
            it.setSearchableInfo(searchable)
            it.setOnQueryTextListener(queryListener)

            // The close button click is throttled to one handling per second; it empties the field
            // and the last query without submitting and goes back to the suggestion list.
            it.findViewById<View>(R.id.search_close_btn).setOnClickListener(object : SafeOnClickListener(TimeUnit.SECONDS.toMillis(1)) {
                override fun onSafeClick(v: View?) {
                    it.setQuery("", false)
                    lastQuery = ""
                    // Clears the view model's search state as well, so the tabs do not keep the
                    // old results.
                    searchViewModel?.clearSearch()
                    showSuggestionLayout()
                }
            })
        }
    }

    // endregion

    // region Listeners
    // ---------------------------------------------------------------------------------------------

    private val queryListener = object : SearchView.OnQueryTextListener {

        override fun onQueryTextChange(newText: String?): Boolean {
            // Typing alone never searches; only submitting does.
            return false
        }

        override fun onQueryTextSubmit(queryOptional: String?): Boolean {
            queryOptional?.let {
                search(it)
            }

            // When the tab bar is hidden, which is the state after setup or after the close
            // button, it is shown and the results layout is switched in once the animation ends.
            val tabBarVisible = tabLayout?.visibility == View.VISIBLE

            if (!tabBarVisible) {
                showTabs(queryTextSubmit@ {
                    showSearchingLayout(false)
                })
            }

            hideKeyboard()

            // Returning true marks the submit as handled by this listener.
            return true
        }
    }

    // endregion

    // region Helpers
    // ---------------------------------------------------------------------------------------------

    fun search(query: String, force: Boolean = false) {
        // Don't make another request to the server because is the same
        if ((query.isBlank() || query == lastQuery) && !force) {
            return
        }

        // Example: submitting "cats" twice in a row sends one request, because the second call
        // returns at the check above; a blank query also returns unless force is set.
        AnalyticsClient.searchPerformed(query)

        // Set before any results arrive, so onBothTabsReady saves this query as the recent search.
        lastQuery = query

        searchPagerAdapter?.let { adapter ->
            VHXApplication.getUiHandler().post {
                // Clearing the old results and switching to the results layout are posted to the
                // UI handler, after the tab bar starts animating in.
                adapter.videoAdapter.clear()
                adapter.collectionAdapter.clear()

                showSearchingLayout(true)
            }
        }

        searchViewModel?.search(query)
    }

    private fun refresh() {
        // Skipped when the fragment is detached. The message layout is visible only when there are
        // no recent searches.
        val ctx = context ?: return
        val items = RecentSearch.getRecentSearches(ctx)

        suggestionAdapter?.setData(items)
        messageLayout?.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun showSearchingLayout(showTabs: Boolean) {
        // With showTabs true the views switch only after the tab bar animation ends, 150 ms later;
        // with false they switch at once.
        if (showTabs) {
            showTabs(tabsShown@ {
                suggestionList?.visibility = View.GONE
                searchViewPager?.visibility = View.VISIBLE

                messageLayout?.visibility = View.GONE
            })
        } else {
            suggestionList?.visibility = View.GONE
            searchViewPager?.visibility = View.VISIBLE

            messageLayout?.visibility = View.GONE
        }
    }

    private fun showSuggestionLayout() {
        // Hides the tab bar with no animation and brings back the recent-search list in place of
        // the pager.
        hideTabs(false)
        suggestionList?.visibility = View.VISIBLE
        searchViewPager?.visibility = View.GONE

        messageLayout?.visibility = View.GONE
    }

    private fun showTabs(onShow: () -> Unit = {}) {
        // Makes the bar visible first so the slide and fade back to its resting position can be
        // seen, then runs onShow once the animation ends.
        tabLayout?.let { tabLayout ->
            tabLayout.visibility = View.VISIBLE

            ViewCompat.animate(tabLayout)
                .translationY(0.0f)
                .alpha(1.0f)
                .setDuration(ANIMATION_DURATION)
                .withEndAction {
                    onShow()
                }
                .start()
        }
    }

    private fun hideTabs(animate: Boolean, onHide: (() -> Unit)? = null) {
        // Slides the bar up by its own height and fades it out. It becomes GONE only in the end
        // action, so it keeps its layout space until the animation finishes; with animate false
        // the duration is 0.
        tabLayout?.let { tabLayout ->
            ViewCompat.animate(tabLayout)
                .translationY(-tabLayout.height.toFloat())
                .alpha(0.0f)
                .setDuration(if (animate) ANIMATION_DURATION else 0)
                .withEndAction {
                    this@SearchFragment.tabLayout?.visibility = View.GONE

                    onHide?.invoke()
                }
                .start()
        }
    }

    private fun hideKeyboard() {
        // Does nothing when the SearchView is null. Clearing focus keeps the field from raising
        // the keyboard again straight away.
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

        searchView?.let {
            imm?.hideSoftInputFromWindow(it.windowToken, 0)
            it.clearFocus()
        }
    }

    private fun updateBottomPadding() {
        searchViewPager?.let {
            // Pads the pager's bottom by the home activity's tab bar height, or by the action bar
            // height when there is no home activity. It is recomputed whenever the tab bar height
            // changes or the app returns to the foreground.
            val bottomPadding = homeActivity?.getTabBarHeight() ?: Device.getActionBarHeight()
            it.setPadding(it.paddingLeft, it.paddingTop, it.paddingRight, bottomPadding)
        }
    }

    // endregion

    // region Dialogs and Popups
    // ---------------------------------------------------------------------------------------------

    private val itemActionsController = ItemActionsController { getScreen() }

    /**
     * A tap on a video or collection hides the keyboard, sends an analytics event and navigates to
     * its details, tagged with the item id. A tap on the item's options opens the actions dialog,
     * kept in itemActionDialog so onPause can dismiss it. Removing a download from that dialog
     * reloads the recent searches, and all other actions are ignored.
     */
    private val searchListener: (ListItemAction) -> Unit = { action ->
        when (action) {
            is ListItemAction.Selected -> {
                hideKeyboard()

                val item = action.itemContext.item

                when (item) {
                    is Video -> {
                        AnalyticsClient.sendEvent(PlatformEventType.SEARCH_ITEM_SELECTED, videoId = item.id, videoTitle = item.title)

                        val fragment = VideoDetailsFragment.newInstance(item.id)

                        homeActivity?.navigateToFragment(fragment, "${item.id}")
                    }
                    is Collection -> {
                        AnalyticsClient.sendEvent(PlatformEventType.SEARCH_ITEM_SELECTED, collectionId = item.id, collectionTitle = item.title)

                        val fragment = CollectionDetailsFragment.newInstance(item.id)

                        homeActivity?.navigateToFragment(fragment, "${item.id}")
                    }
                }
            }
            is ListItemAction.OptionsSelected -> {
                itemActionDialog = context?.let {
                    ItemActionsDialog.showActionsDialog(it,
                        actionsController = itemActionsController,
                        itemContext = action.itemContext,
                        completionHandler = { action ->
                            when(action) {
                                ItemActionsController.Action.DOWNLOAD_REMOVED -> refresh()
                                else -> {}
                            }
                        }
                    )
                }
            }
            else -> {
                // Do nothing
            }
        }
    }

    // endregion
}
