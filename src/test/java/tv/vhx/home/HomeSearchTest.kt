/*
 * Exercises HomeActivity's Search tab: queries submitted through the SearchView, results in a
 * two-page ViewPager (videos at 0, collections at 1), the recent-search list and the no-network
 * overlay. Each test signs out, launches, gets past the splash and selects the Search tab through
 * openSearch. Results arrive asynchronously from a local server, so checks poll with
 * waitForLayout. The offline test reserves a port and points the base URL at it. It starts the
 * server there only after the failure has shown. stopServer stops whatever server a test left in
 * stub.
 */
package tv.vhx.home

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import java.net.ServerSocket
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.home.HomeTabBarFragment.HomeTabBarItem
import tv.vhx.search.RecentSearch
import tv.vhx.search.SearchPagerAdapter
import tv.vhx.startStubApi
import tv.vhx.stub.OttStubServer
import tv.vhx.ui.access.idle


/**
 * Search from HomeActivity's Search tab, on the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class HomeSearchTest {
    /**
     * Stays null until a test starts a server, and stopServer then has nothing to stop.
     */
    private var stub: OttStubServer? = null

    @After
    fun stopServer() {
        stub?.stop()
    }

    private fun openSearch(): HomeActivity {
        // Signing out first makes every search here run without an account.
        AccessApiClient.onSignOut()
        val activity = launch()
        pastSplash()
        activity.tabBar.selectTabItem(HomeTabBarItem.SEARCH)
        idle()
        return activity
    }

    private val HomeActivity.searchView get() = findViewById<SearchView>(R.id.search_view)
    private val HomeActivity.pager get() = findViewById<ViewPager>(R.id.search_pager)

    /** The list of result tab [tab] (the pager adds its pages in any order). */
    private fun HomeActivity.page(tab: Int): RecyclerView = (pager.adapter as SearchPagerAdapter).let { adapter ->
        (0 until pager.childCount).map { pager.getChildAt(it) as RecyclerView }
            .first { it.adapter === if (tab == 0) adapter.videoAdapter else adapter.collectionAdapter }
    }

    /** The titles on the selected result tab. */
    private fun HomeActivity.shownResults() = texts(page(pager.currentItem))

    @Test
    fun searchingFillsBothTabsSelectsTheOneWithResultsAndKeepsRecentSearches() {
        stub = startStubApi()
        val activity = openSearch()
        // Submitting "featured" is expected to find results only among collections, so the pager
        // should move to page 1. The query then becomes the only recent search.
        activity.searchView.setQuery("featured", true)
        waitForLayout { activity.pager.currentItem == 1 && activity.shownResults().contains("Featured") }
        assertEquals(listOf("featured"), RecentSearch.getRecentSearches(activity))

        activity.searchView.setQuery("harbour", true)
        // The newer query "harbour" should select the videos page (0). It goes to the front of the
        // recent list, ahead of "featured".
        waitForLayout { activity.pager.currentItem == 0 && activity.shownResults().containsAll(listOf("Night Harbour", "Harbour Live")) }
        assertEquals(listOf("harbour", "featured"), RecentSearch.getRecentSearches(activity))

        // A blank query searches nothing: the results stay.
        activity.searchView.setQuery("   ", true)
        // A blank query sends nothing, so a plain idle is enough. The shown results and the recent
        // list must stay as they were.
        idle()
        assertTrue(activity.shownResults().contains("Night Harbour"))
        assertEquals(listOf("harbour", "featured"), RecentSearch.getRecentSearches(activity))

        // The close button goes back to the recent searches: one runs again, another is cleared.
        activity.searchView.findViewById<View>(R.id.search_close_btn).performClick()
        idle()
        // Closing the query brings back the recent-search list, which should hold the two stored
        // queries.
        val recent = activity.findViewById<RecyclerView>(R.id.search_suggestions)
        // In the first row (the newest, "harbour"), the second child removes the entry, leaving
        // only "featured". Tapping the remaining row runs that query again.
        waitForLayout { recent.childCount == 2 }
        ((recent.getChildAt(0) as ViewGroup).getChildAt(1)).performClick()
        idle()
        assertEquals(listOf("featured"), RecentSearch.getRecentSearches(activity))
        waitForLayout { recent.childCount == 1 }
        recent.getChildAt(0).performClick()
        waitForLayout { activity.pager.currentItem == 1 && activity.shownResults().contains("Featured") }

        // Closed, the same query asks the server again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The server's search count is taken first, so the wait can tell a fresh request from
        // results already on screen. Closing clears the query, so submitting the same text again
        // must reach the server.
        val searches = stub!!.searches.size
        activity.searchView.findViewById<View>(R.id.search_close_btn).performClick()
        activity.searchView.setQuery("featured", true)
        waitForLayout { stub!!.searches.size > searches && activity.shownResults().contains("Featured") }

        // A result opens its details.
        activity.page(1).getChildAt(0).performClick()
        // Tapping the first row of the collections page should bring up a visible
        // CollectionDetailsFragment.
        waitForLayout { activity.supportFragmentManager.fragments.any { it is CollectionDetailsFragment && it.isVisible } }
    }

    @Test
    fun offlineTheNoNetworkOverlayShowsAndItsRetrySearchesAgain() {
        // Binding port 0 picks a free port, and `use` releases it at once. The app then points at
        // a port where nothing listens yet, so searches fail until the server starts there.
        val port = ServerSocket(0).use { it.localPort }
        VHXApplication.preferences.baseUrl = "http://localhost:$port/"
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetworkInfo
        // A null active network makes the app see no connection. The original info is kept so it
        // can be put back before the retry.
        shadowOf(manager).setActiveNetworkInfo(null)
        val activity = openSearch()
        activity.searchView.setQuery("featured", true)
        waitForLayout { activity.findViewById<View>(R.id.no_network_retry_button)?.isShown == true }

        // The server starts on the reserved port and the network is restored before Retry is
        // tapped, so the retried search can succeed.
        stub = OttStubServer().also { it.start(port) }
        shadowOf(manager).setActiveNetworkInfo(network)
        activity.findViewById<View>(R.id.no_network_retry_button).performClick()
        waitForLayout { activity.shownResults().contains("Featured") }
        // After a successful retry the overlay is gone from the hierarchy, so the lookup returns
        // null.
        assertNull(activity.findViewById<View>(R.id.no_network_retry_button))
    }
}
