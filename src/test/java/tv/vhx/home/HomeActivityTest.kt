/*
 * Drives HomeActivity in Robolectric against the server that StubApiRule holds for each test. The
 * tests cover the splash, the tabs and Browse rows, the welcome gate, tab switching and back
 * handling, gate stacking, the concurrent-view dialog, an ended session, sign-out, My List and the
 * Profile tab's options. They act through launch, pastSplash, back, texts, waitFor and
 * waitForLayout, and they read server state such as myLists and reports through stub to check what
 * reached the server.
 */
package tv.vhx.home

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tv.vhx.R
import tv.vhx.StubApiRule
import tv.vhx.VHXApplication
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.home.HomeTabBarFragment.HomeTabBarItem
import tv.vhx.settings.AppSettingsFragment
import tv.vhx.support.ZendeskActivity
import tv.vhx.tv.home.OttDialog
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.access.RoadblockGateFragment
import tv.vhx.ui.access.SubscriptionGateFragment
import tv.vhx.ui.access.idle
import tv.vhx.ui.access.signIn
import tv.vhx.ui.access.signInThroughGate
import tv.vhx.ui.access.waitFor
import tv.vhx.ui.subscription.utils.LineEditText

/**
 * The phone app as a user meets it: HomeActivity started from the manifest's launcher entry, on
 * the stand-in API server.
 */
@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    @get:Rule
    val api = StubApiRule()
    /**
     * Delegates to the rule's server property, so reading or assigning stub reads or sets the
     * rule's server.
     */
    private var stub by api::server

    @Test
    fun launchShowsTheSplashThenTheTabsAndTheServersBrowseRows() {
        val activity = launch()
        // The splash fragment is present right after launch and gone once pastSplash returns.
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("SPLASH_SCREEN_TAG"))
        pastSplash()
        assertNull(activity.supportFragmentManager.findFragmentByTag("SPLASH_SCREEN_TAG"))
        assertEquals(HomeTabBarItem.BROWSE, activity.tabBar.selectedTabItem)
        assertTrue(activity.texts().containsAll(listOf("Browse", "Search", "Lists", "Profile")))
        val rows = activity.findViewById<RecyclerView>(R.id.browse_rows)
        // Each turn lets the lists lay out the cells bound so far.
        waitFor {
            // Advances the main looper by 50 ms on each poll, so posted layout and image work can
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            activity.texts().containsAll(listOf("Featured", "Welcome", "Watch now"))
        }
        // The server serves three Browse rows.
        assertEquals(3, rows.adapter?.itemCount)
    }

    @Test
    fun withBrowsingDisabledTheWelcomeGateComesFirstAndLeavingItEnablesBrowsing() {
        // Browsing starts disabled, so the RoadblockGateFragment comes up before the tabs.
        val activity = launch(browsingEnabled = false)
        pastSplash()
        assertTrue(activity.supportFragmentManager.fragments.any { it is RoadblockGateFragment })
        // Leaving the gate with back turns browsing on and removes the gate.
        activity.back()
        assertTrue(VHXApplication.preferences.isBrowsingEnabled)
        assertFalse(activity.supportFragmentManager.fragments.any { it is RoadblockGateFragment })
    }

    @Test
    fun tabsSwitchAndBackWithin500MsOfACommitIsIgnored() {
        val activity = launch()
        pastSplash()
        // Tabs are shown and hidden, not replaced: BROWSE stays added but hidden while PROFILE is
        // visible.
        activity.tabBar.selectTabItem(HomeTabBarItem.PROFILE)
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("BROWSE")!!.isHidden)
        assertTrue(activity.supportFragmentManager.findFragmentByTag("PROFILE")!!.isVisible)

        activity.navigateToFragment(CollectionDetailsFragment.newInstance(11))
        idle()
        // This back comes right after the navigation's commit, inside the 500 ms window, so it is
        // ignored and the entry stays.
        activity.onBackPressed()
        idle()
        assertEquals(1, activity.supportFragmentManager.backStackEntryCount)
        // The back helper does pop the entry, leaving the back stack empty.
        activity.back()
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
    }

    @Test
    fun aSecondGateIsNotStackedOnAVisibleOne() {
        val activity = launch()
        pastSplash()
        activity.navigateToFragment(RoadblockGateFragment())
        idle()
        activity.navigateToFragment(SubscriptionGateFragment())
        idle()
        // With one gate visible, the second is not added, so exactly one GateFragment exists.
        assertEquals(1, activity.supportFragmentManager.fragments.count { it is GateFragment })
    }

    @Test
    fun theConcurrentViewResultShowsTheDialogWhoseTryAgainRetries() {
        val activity = launch()
        pastSplash()
        var retried = false
        activity.setOnTryAgainListener(object : tv.vhx.video.VideoDetailsFragment.OnTryAgainListener {
            override fun onTryPlayAgain() {
                retried = true
            }
        })
        // HomeActivity listens for this concurrent_view result; it carries the action
        // device_count, a count of 3 and video 100.
        activity.supportFragmentManager.setFragmentResult("concurrent_view", Bundle().apply {
            putString("concurrent_action_key", "device_count")
            putInt("device_count", 3)
            putLong("video_id", 100)
        })
        idle()
        // single() also checks that only one dialog was shown.
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<OttDialog>().single()
        (dialog.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The positive button reaches the try-again listener registered above.
        assertTrue(retried)
    }

    @Test
    fun aRefusedTokenWhoseRefreshTokenIsInvalidShowsTheSessionEndedDialog() {
        // The first value is an access token the server refuses, and the second a refresh token it
        // also rejects, so the refresh cannot recover the session.
        VHXApplication.preferences.privateOAuthToken = OAuthToken("revoked-token", "invalid_token")
        launch()
        // The dialog appears only after the failed calls, so the test polls for it.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("Session ended"))
    }

    @Test
    fun signOutRestartsTheApp() {
        signIn()
        val activity = launch()
        pastSplash()
        // Sign-out clears the login, starts a new activity marked fromSignOut and finishes this
        // one.
        activity.signOut()
        assertFalse(VHXApplication.preferences.isLoggedIn)
        assertTrue(shadowOf(activity).nextStartedActivity.getBooleanExtra("fromSignOut", false))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun myListTogglesAtTheServerWithItsToasts() {
        signIn()
        val activity = launch()
        pastSplash()
        val rows = activity.findViewById<RecyclerView>(R.id.browse_rows)
        // Cells bind asynchronously, and the My List button shows only when signed in.
        waitFor { rows.findViewById<View>(R.id.my_list_button)?.isShown == true }
        val button = rows.findViewById<TextView>(R.id.my_list_button)
        // The listener may be attached after the button shows, so the test waits for it before
        // clicking.
        waitFor { button.hasOnClickListeners() }
        button.performClick()
        // The server keys the item as video:100 in the account's list, and the button turns
        // selected.
        waitFor { stub.myLists["viewer@example.com"].orEmpty().contains("video:100") && button.isSelected }
        assertEquals("Added to My List", ShadowToast.getTextOfLatestToast())
        button.performClick()
        waitFor { stub.myLists["viewer@example.com"].orEmpty().isEmpty() && !button.isSelected }
        assertEquals("Removed from My List", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theProfileTabOpensSettingsHelpAndASignInThatClosesItsGateAndReachesBrowse() {
        val activity = launch()
        pastSplash()
        // The Browse cells are bound while signed out.
        waitForLayout { "Welcome" in activity.texts() }
        // Profile is selected only after Browse has bound its cells while signed out, so the final
        // My List check shows the cells update on sign-in.
        activity.tabBar.selectTabItem(HomeTabBarItem.PROFILE)
        idle()
        assertTrue(activity.texts().containsAll(listOf("App settings", "Help and support", "Sign in")))
        val options = activity.findViewById<ViewGroup>(R.id.profile_options)
        // The Profile options go by position: 0 is App settings, 1 is Help and support, 2 is Sign
        // in.
        options.getChildAt(0).performClick()
        idle()
        assertTrue(activity.supportFragmentManager.fragments.any { it is AppSettingsFragment && it.isVisible })
        activity.back()

        options.getChildAt(1).performClick()
        // Help opens ZendeskActivity as a separate activity.
        assertEquals(ZendeskActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        options.getChildAt(2).performClick()
        idle()
        assertTrue(activity.supportFragmentManager.fragments.any { it is AuthGateFragment && it.isVisible })
        // The email field starts with no error message.
        assertNull(activity.findViewById<LineEditText>(R.id.email_field).errorMessage)
        activity.signInThroughGate()
        // A successful sign-in closes every gate.
        waitFor { activity.supportFragmentManager.fragments.none { it is GateFragment } }
        assertTrue("Signed in as viewer@example.com" in activity.texts())

        // The app heard of the sign-in: the Browse cells offer My List without a restart.
        activity.tabBar.selectTabItem(HomeTabBarItem.BROWSE)
        // The My List button now shows on Browse cells, without a relaunch.
        waitForLayout { activity.findViewById<RecyclerView>(R.id.browse_rows).findViewById<View>(R.id.my_list_button)?.isShown == true }
    }
}
