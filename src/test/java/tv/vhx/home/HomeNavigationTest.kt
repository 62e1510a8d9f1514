/*
 * Drives HomeActivity under Robolectric, launched from the intent the manifest resolves, and
 * checks how it navigates. Reselecting a tab should empty that tab's child back stack. View links
 * should open the right details screens, both at launch and when they arrive as new intents to the
 * running activity. The StubApiRule holds the server each test talks to. Screens fill in
 * asynchronously, so each step polls with waitForLayout instead of asserting straight away.
 */
package tv.vhx.home

import android.net.Uri
import androidx.fragment.app.Fragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.StubApiRule
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.home.HomeTabBarFragment.HomeTabBarItem
import tv.vhx.ui.access.idle

import tv.vhx.video.VideoDetailsFragment

/**
 * Navigation in HomeActivity started from the manifest: tabs, deep links and offline rules.
 */
@RunWith(RobolectricTestRunner::class)
class HomeNavigationTest {
    @get:Rule
    val api = StubApiRule()
    /**
     * Reads and writes go through to the rule's server property.
     */
    private var stub by api::server

    /**
     * A fragment counts as shown only when it is added and not being removed, so a details screen
     * being replaced drops out as soon as its removal starts. Only the activity's top-level
     * fragments are searched, not child fragments.
     */
    private inline fun <reified T : Fragment> HomeActivity.shown(): List<T> =
        supportFragmentManager.fragments.filterIsInstance<T>().filter { it.isAdded && !it.isRemoving }

    @Test
    fun reselectingATabPopsItsNestedStack() {
        val activity = launch()
        pastSplash()
        val browse = activity.supportFragmentManager.findFragmentByTag("BROWSE")!!
        // A plain Fragment with its own back stack entry, added to the Browse tab's child manager,
        // gives the tab a nested level to pop. The idle() that follows runs the commit.
        browse.childFragmentManager.beginTransaction().add(Fragment(), "nested").addToBackStack("nested").commit()
        idle()
        // Selecting Browse again is expected to pop the nested entry, leaving the tab's own
        // fragment visible.
        activity.tabBar.selectTabItem(HomeTabBarItem.BROWSE)
        idle()
        assertEquals(0, browse.childFragmentManager.backStackEntryCount)
        assertTrue(browse.isVisible)
    }

    @Test
    fun deepLinksOpenAVideoACollectionACollectionWithAVideoAndALiveEvent() {
        val controller = launchController(data = Uri.parse("https://streaming.example/videos/101"))
        val activity = controller.get()
        // A launch link should leave exactly one video details screen, whose arguments carry
        // videoId 101. Each poll advances the main looper by 50 ms.
        waitForLayout { activity.shown<VideoDetailsFragment>().singleOrNull()?.arguments?.getLong("videoId") == 101L }
        // It stays once the splash has gone.
        pastSplash()
        assertEquals(101L, activity.shown<VideoDetailsFragment>().singleOrNull()?.arguments?.getLong("videoId"))

        // The second link must remove the video screen and show a single collection screen. The
        // wait also needs the collection's title to be on screen.
        controller.open("https://streaming.example/collections/11")
        // The collection's screen, once its title has come from the server.
        waitForLayout { activity.shown<VideoDetailsFragment>().isEmpty() && activity.shown<CollectionDetailsFragment>().singleOrNull() != null && "The Long Road" in activity.texts() }

        // A link naming both a collection (10) and a video (100) should leave one of each screen
        // shown at once.
        controller.open("https://streaming.example/collections/10/videos/100")
        waitForLayout { activity.shown<VideoDetailsFragment>().singleOrNull()?.arguments?.getLong("videoId") == 100L }
        assertEquals(10L, activity.shown<CollectionDetailsFragment>().single().arguments?.getLong("collectionId"))

        // A live event link opens the video details screen keyed by "liveEventIdExtra" (300), and
        // it must also clear the collection screen left by the previous link.
        controller.open("https://streaming.example/live_events/300")
        waitForLayout { activity.shown<VideoDetailsFragment>().singleOrNull()?.arguments?.getLong("liveEventIdExtra") == 300L }
        assertTrue(activity.shown<CollectionDetailsFragment>().isEmpty())
    }
}
