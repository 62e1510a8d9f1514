package tv.vhx.tv.home

import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.leanback.widget.ListRow
import com.valrebex.player.ott.models.Item
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.startStubApi
import tv.vhx.stub.OttStubServer
import tv.vhx.tv.home.explore.TvBrowseViewModel
import tv.vhx.tv.home.search.TvSearchAdapter.SearchState
import tv.vhx.tv.home.search.TvSearchFragment
import tv.vhx.tv.home.search.TvSearchViewModel
import tv.vhx.tv.home.settings.Preference
import tv.vhx.tv.home.settings.TvSettingsFragment
import tv.vhx.ui.access.idle
import tv.vhx.ui.access.signIn
import tv.vhx.api.RestClient
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.tv.home.library.TvLibraryEmptyFragment
import tv.vhx.tv.home.library.TvLibraryFragment
import androidx.appcompat.app.AlertDialog
import androidx.leanback.app.RowsSupportFragment
import org.robolectric.shadows.ShadowDialog
import tv.vhx.ui.access.waitFor
import androidx.lifecycle.ViewModelProviders

/**
 * The TV app as a user meets it: TvHomeActivity started from the manifest's LEANBACK_LAUNCHER
 * entry under the television qualifiers, on the stand-in API server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class TvHomeActivityTest {
    private lateinit var stub: OttStubServer

    @Before
    fun startServer() {
        stub = startStubApi()
    }

    @After
    fun stopServer() = stub.stop()

    private fun launch() = launchTv()

    private val TvHomeActivity.home get() = supportFragmentManager.fragments.filterIsInstance<TvHomeFragment>().single()

    private inline fun <reified T : Fragment> TvHomeActivity.tab(id: Long): T {
        assertTrue(navigateToTab(id))
        idle()
        return home.childFragmentManager.fragments.filterIsInstance<T>().single()
    }

    @Test
    fun `the splash fades out over the TV tabs and the server's browse rows`() {
        val activity = launch()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertNull(activity.findViewById(R.id.splashscreen))

        val tabs = activity.home.adapter
        assertEquals(listOf("Explore", "Search", "Library", "Settings"), (0 until tabs.size()).map { (tabs.get(it) as androidx.leanback.widget.Row).headerItem.name })
        val rows = ViewModelProviders.of(activity).get(TvBrowseViewModel::class.java).adapter
        waitFor { rows.size() > 0 }
        val firstRow = rows.get(0) as ListRow
        assertEquals("Featured", firstRow.headerItem.name)
        assertFalse(activity.navigateToTab(42))
    }

    @Test
    fun `back with the menu closed reopens it`() {
        val activity = launch()
        activity.home.startHeadersTransition(false)
        idle()
        assertFalse(activity.home.isShowingHeaders)
        activity.onBackPressed()
        idle()
        assertTrue(activity.home.isShowingHeaders)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun `search shows the server's matches, and a blank query starts no search`() {
        val activity = launch()
        val search = activity.tab<TvSearchFragment>(TvHomeFragment.TAB_SEARCH)
        val results = ViewModelProviders.of(activity).get(TvSearchViewModel::class.java).adapter
        search.onSearchQuerySubmit("  ")
        idle()
        assertEquals(SearchState.IDLE, results.searchState.value)

        search.onSearchQuerySubmit("night")
        waitFor { results.searchState.value == SearchState.RESULTS }
        val videos = (results.get(0) as ListRow).adapter
        assertTrue((0 until videos.size()).all { (videos.get(it) as Item).title!!.contains("Night") })
    }

    @Test
    fun `a screen with an existing tag is reused, not stacked`() {
        val activity = launch()
        activity.navigateToFragment(Fragment(), "screen")
        idle()
        activity.navigateToFragment(Fragment(), "screen")
        idle()
        assertEquals(1, activity.supportFragmentManager.fragments.count { it.tag == "screen" })
    }

    @Test
    fun `settings write the preferences they show`() {
        val activity = launch()
        val settings = activity.tab<TvSettingsFragment>(TvHomeFragment.TAB_SETTINGS)
        val autoplay = ArrayList<android.view.View>()
        settings.requireView().findViewsWithText(autoplay, Preference.ContinuousPlayback.name, android.view.View.FIND_VIEWS_WITH_TEXT)
        assertTrue(Preference.ContinuousPlayback.getValue())
        (autoplay.single() as android.widget.Switch).performClick()
        assertFalse(VHXApplication.preferences.continuousPlayback)
    }

    @Test
    fun `a forced sign-out shows its dialog, and signing out restarts the TV home`() {
        VHXApplication.preferences.privateOAuthToken = OAuthToken("revoked-token", "invalid_token")
        val activity = launch()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(VHXApplication.preferences.isLoggedIn)
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(TvHomeActivity::class.java.name, restart.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun `the library shows the user's list, and its empty page when signed out`() {
        assertTrue(launch().tab<TvLibraryFragment>(TvHomeFragment.TAB_LIBRARY).childFragmentManager.fragments.single() is TvLibraryEmptyFragment)

        signIn()
        RestClient.getApiServicesV2().addToMyList(100, "video").blockingAwait()
        val library = launch().tab<TvLibraryFragment>(TvHomeFragment.TAB_LIBRARY)
        waitFor { (library.childFragmentManager.fragments.singleOrNull() as? RowsSupportFragment)?.adapter?.size() == 1 }
        val row = (library.childFragmentManager.fragments.single() as RowsSupportFragment).adapter.get(0) as ListRow
        assertEquals("My List", row.headerItem.name)
        assertEquals(100L, (row.adapter.get(0) as Item).id)
    }
}
