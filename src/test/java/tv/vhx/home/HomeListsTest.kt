/*
 * Covers HomeActivity's Lists tab and its offline behaviour against StubApiRule's server.
 * formerDownloads writes rows into the legacy downloads database before launch, so the migration
 * the home screen runs brings them into the offline list. listsPage selects a Lists page by its
 * tab and returns the texts of its items. The tests check the My List, Offline and Purchases
 * pages, the badge a finished download raises, the Purchases page's removal, and which screens
 * open with no network.
 */
package tv.vhx.home

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import androidx.preference.SwitchPreferenceCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import tv.vhx.R
import tv.vhx.StubApiRule
import tv.vhx.VHXApplication
import tv.vhx.api.client.local.legacy.LegacyDatabaseMigration
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.home.HomeTabBarFragment.HomeTabBarItem
import tv.vhx.lists.ListsFragment
import tv.vhx.lists.ListsPagerAdapter
import tv.vhx.settings.AppSettingsFragment
import tv.vhx.ui.access.idle
import tv.vhx.ui.access.signIn
import tv.vhx.video.VideoDetailsFragment
import tv.vhx.video.metadata.MetadataSearchFragment

/**
 * The Lists tab and the downloads in HomeActivity. Downloads kept by the app's former database
 * come in through its own migration, which the home screen runs on resume.
 */
@RunWith(RobolectricTestRunner::class)
class HomeListsTest {
    @get:Rule
    val api = StubApiRule()
    private var stub by api::server

    /** Downloads as the app's former database held them: video id to state. */
    private fun formerDownloads(vararg downloads: Pair<Long, String>) {
        // mkdirs is needed because openOrCreateDatabase fails when the databases directory does
        // not exist yet.
        val legacy = RuntimeEnvironment.getApplication().getDatabasePath(LegacyDatabaseMigration.LEGACY_NAME).apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(legacy, null).use { db ->
            db.execSQL("CREATE TABLE downloads (video_id INTEGER, state TEXT, file_path TEXT)")
            // Each row gets the path /videos/<id>.mp4 and its given state; for example, 100 to
            // "completed" becomes (100, completed, /videos/100.mp4).
            downloads.forEach { db.execSQL("INSERT INTO downloads VALUES (?, ?, ?)", arrayOf<Any>(it.first, it.second, "/videos/${it.first}.mp4")) }
        }
    }

    private fun HomeActivity.listsPage(tab: ListsPagerAdapter.Tab): List<String> {
        val lists = supportFragmentManager.findFragmentByTag("LISTS") as ListsFragment
        val pager = lists.requireView().findViewById<ViewPager2>(R.id.lists_view_pager)
        // The position comes from the adapter, because the set of pages can change; Purchases
        // leaves when there are no purchases.
        val index = (pager.adapter as ListsPagerAdapter).indexOf(tab)
        findViewById<TabLayout>(R.id.action_bar_tab_layout).getTabAt(index)!!.select()
        waitForLayout { lists.selectedTab == tab }
        // FragmentStateAdapter tags each page fragment "f" plus its item id, so this lookup needs
        // the item id to equal the tab's ordinal.
        return texts(lists.childFragmentManager.findFragmentByTag("f${tab.ordinal}")!!.requireView().findViewById<RecyclerView>(R.id.list_page_items))
    }

    @Test
    fun theListsShowMyListOfflineAndPurchasesAndTheBadgeFollowsNewDownloads() {
        // Video 100 is completed and 101 is still waiting.
        formerDownloads(100L to "completed", 101L to "waiting")
        // Wi-Fi only keeps video 101 waiting until the switch is turned off.
        VHXApplication.preferences.syncOverWifiOnly = true
        signIn()
        // On the server, the account's list holds video 102 and its purchases hold product 2.
        stub.myLists["viewer@example.com"] = mutableSetOf("video:102")
        stub.purchases["viewer@example.com"] = mutableSetOf(2L)
        val activity = launch()
        pastSplash()
        activity.tabBar.selectTabItem(HomeTabBarItem.LISTS)
        waitForLayout { activity.texts().containsAll(listOf("My List", "Offline", "Purchases")) }
        waitForLayout { activity.listsPage(ListsPagerAdapter.Tab.MY_LIST).contains("The Long Road: Episode 2") }
        waitForLayout { activity.listsPage(ListsPagerAdapter.Tab.PURCHASES).contains("Night Harbour") }
        // The Offline page shows the completed, migrated download of video 100.
        waitForLayout { activity.listsPage(ListsPagerAdapter.Tab.OFFLINE).contains("Welcome") }

        // Turning "Wi-Fi only" off lets the waiting download go; once it completes the Lists tab
        // shows the badge until the Offline page is seen.
        activity.tabBar.selectTabItem(HomeTabBarItem.PROFILE)
        idle()
        activity.navigateToFragment(AppSettingsFragment())
        idle()
        val settings = activity.supportFragmentManager.fragments.filterIsInstance<AppSettingsFragment>().single()
        // The click turns Wi-Fi only off.
        settings.findPreference<SwitchPreferenceCompat>("sync_over_wifi_only")!!.performClick()
        // Video 101's download completes and raises the Lists badge.
        waitForLayout { activity.tabBar.isNotificationBadgeVisible(HomeTabBarItem.LISTS) }
        assertEquals("Download complete", ShadowToast.getTextOfLatestToast())
        activity.back()
        activity.tabBar.selectTabItem(HomeTabBarItem.LISTS)
        waitForLayout { activity.listsPage(ListsPagerAdapter.Tab.OFFLINE).containsAll(listOf("Welcome", "The Long Road: Episode 1")) }
        // Seeing the Offline page clears the badge.
        waitForLayout { !activity.tabBar.isNotificationBadgeVisible(HomeTabBarItem.LISTS) }

        // The Purchases page goes with the account's purchases, on the next return to the tab.
        stub.purchases.clear()
        // Leaving Lists and coming back reloads the purchases; with none left, the Purchases page
        // goes.
        activity.tabBar.selectTabItem(HomeTabBarItem.BROWSE)
        activity.tabBar.selectTabItem(HomeTabBarItem.LISTS)
        waitForLayout { !activity.texts().contains("Purchases") }
    }

    @Test
    fun withoutNetworkOnlyMetadataSearchAndCompletedDownloadsOpen() {
        formerDownloads(100L to "completed", 101L to "waiting")
        val activity = launch()
        pastSplash()
        // No active network from this point on.
        shadowOf(activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)

        // Both screens need the network, so each is refused with a toast (two in all) and neither
        // is added; video 101's download is only waiting.
        activity.navigateToFragment(CollectionDetailsFragment.newInstance(11))
        activity.navigateToFragment(VideoDetailsFragment.newInstance(101))
        waitForLayout { ShadowToast.shownToastCount() == 2 }
        assertFalse(activity.supportFragmentManager.fragments.any { it is CollectionDetailsFragment || it is VideoDetailsFragment })

        // Metadata search opens without a network.
        activity.navigateToFragment(MetadataSearchFragment.newInstance("cast", "Ada"))
        // Video 100's download is completed, so its details open offline.
        activity.navigateToFragment(VideoDetailsFragment.newInstance(100))
        waitForLayout { activity.supportFragmentManager.fragments.any { it is VideoDetailsFragment } }
        assertTrue(activity.supportFragmentManager.fragments.any { it is MetadataSearchFragment })
        // No further toast was shown for either screen.
        assertEquals(2, ShadowToast.shownToastCount())
    }
}
