/*
 * Runs the TV home in TvHomeActivity along the paths a user takes: the splash and tabs, remote
 * keys, search with its spinner, error and retry, settings and QA settings, forced sign-out, the
 * library, gates, a gamepad trigger and the microphone permission. StubApiRule provides the server
 * for each test, so tests can read what the app sent, such as events, and seed server state, such
 * as purchases, before launching. tab switches the home to a tab and returns that tab's fragment,
 * and remote copies how a key no view takes turns into a move of focus. The search error test
 * points the base URL elsewhere, then restores it and resets RestClient before the retry.
 */
package tv.vhx.tv.home

import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.leanback.widget.ListRow
import com.valrebex.player.ott.models.Item
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.vhx.R
import tv.vhx.StubApiRule
import tv.vhx.VHXApplication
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
import tv.vhx.ui.access.waitFor
import androidx.lifecycle.ViewModelProviders
import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.Switch
import androidx.leanback.widget.ItemBridgeAdapter
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.PlaybackControlsRow
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.video.Video
import tv.vhx.dialog.TvActionDialog
import tv.vhx.tv.details.TvItemDetailsFragment
import tv.vhx.tv.home.search.ui.TvSearchBar
import tv.vhx.tv.player.TvPlaybackFragment
import tv.vhx.ui.access.RoadblockGateFragment
import tv.vhx.ui.access.NavButton
import tv.vhx.ui.access.TvodGateFragment
import tv.vhx.api.analytics.Screen
import tv.vhx.ui.product.tv.TvPurchaseProductFragment
import tv.vhx.ui.item.ItemContext

/**
 * The TV app as a user meets it: TvHomeActivity started from the manifest's LEANBACK_LAUNCHER
 * entry under the television qualifiers, on the stand-in API server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class TvHomeActivityTest {
    @get:Rule
    val api = StubApiRule()
    /**
     * Reads and writes of stub go through to the rule's server property.
     */
    private var stub by api::server

    private inline fun <reified T : Fragment> TvHomeActivity.tab(id: Long): T {
        // navigateToTab returns false for an unknown id, as the 42 case shows, so a wrong id fails
        // here. The fragment must be the only one of its type among the home fragment's children.
        assertTrue(navigateToTab(id))
        idle()
        return home.childFragmentManager.fragments.filterIsInstance<T>().single()
    }

    @Test
    fun `the splash fades out over the TV tabs and the server's browse rows`() {
        val activity = launchTv()
        // Four seconds of looper time let the splash fade finish and its view leave the hierarchy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertNull(activity.findViewById(R.id.splashscreen))

        val tabs = activity.home.adapter
        assertEquals(listOf("Explore", "Search", "Library", "Settings"), (0 until tabs.size()).map { (tabs.get(it) as androidx.leanback.widget.Row).headerItem.name })
        val rows = ViewModelProviders.of(activity).get(TvBrowseViewModel::class.java).adapter
        waitFor { rows.size() > 0 }
        val firstRow = rows.get(0) as ListRow
        assertEquals("Featured", firstRow.headerItem.name)
        assertFalse(activity.navigateToTab(42))

        // The remote moves through every tab with the menu open; Right into Search reaches its bar.
        (listOf(KeyEvent.KEYCODE_DPAD_DOWN to 1, KeyEvent.KEYCODE_DPAD_DOWN to 2, KeyEvent.KEYCODE_DPAD_DOWN to 3) +
            listOf(KeyEvent.KEYCODE_DPAD_UP to 2, KeyEvent.KEYCODE_DPAD_UP to 1, KeyEvent.KEYCODE_DPAD_UP to 0, KeyEvent.KEYCODE_DPAD_DOWN to 1)).forEach { (key, tab) ->
            activity.remote(key)
            assertEquals(tab, activity.home.selectedPosition)
            assertTrue(activity.home.isShowingHeaders)
        }
        activity.remote(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(activity.findViewById<TvSearchBar>(R.id.searchBar).hasFocus())
    }

    /** A remote's key as the system hands it on: to the views, then, where none takes it, as a move of the focus. */
    private fun TvHomeActivity.remote(key: Int) {
        // Only DOWN and UP are mapped; any other key, DPAD_RIGHT here, becomes FOCUS_RIGHT.
        val direction = mapOf(KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN, KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP).getOrDefault(key, View.FOCUS_RIGHT)
        // When nothing has focus, the key goes no further.
        if (!dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))) window.decorView.findFocus()?.focusSearch(direction)?.requestFocus(direction)
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
        // One second of looper time lets the menu and focus transitions settle before the next
        // key.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun `back with the menu closed reopens it`() {
        val activity = launchTv()
        // Hides the headers, that is the menu, so back has something to reopen.
        activity.home.startHeadersTransition(false)
        idle()
        assertFalse(activity.home.isShowingHeaders)
        activity.onBackPressed()
        idle()
        assertTrue(activity.home.isShowingHeaders)
        // Back reopened the menu and did not finish the activity.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun `search shows the server's matches, and a blank query starts no search`() {
        val activity = launchTv()
        val search = activity.tab<TvSearchFragment>(TvHomeFragment.TAB_SEARCH)
        val results = ViewModelProviders.of(activity).get(TvSearchViewModel::class.java).adapter
        // A query of blanks leaves the state IDLE, so no search started.
        search.onSearchQuerySubmit("  ")
        idle()
        assertEquals(SearchState.IDLE, results.searchState.value)

        search.onSearchQuerySubmit("night")
        waitFor { results.searchState.value == SearchState.RESULTS }
        val videos = (results.get(0) as ListRow).adapter
        // Every result in the first row must contain "Night"; contains here is case-sensitive.
        assertTrue((0 until videos.size()).all { (videos.get(it) as Item).title!!.contains("Night") })
    }

    @Test
    fun `a screen with an existing tag is reused, not stacked`() {
        val activity = launchTv()
        activity.navigateToFragment(Fragment(), "screen")
        idle()
        activity.navigateToFragment(Fragment(), "screen")
        idle()
        // The second call with the same tag must not leave two fragments tagged "screen".
        assertEquals(1, activity.supportFragmentManager.fragments.count { it.tag == "screen" })
    }

    @Test
    fun `settings write the preferences they show`() {
        val activity = launchTv()
        val settings = activity.tab<TvSettingsFragment>(TvHomeFragment.TAB_SETTINGS)
        val autoplay = ArrayList<android.view.View>()
        // findViewsWithText matches views whose text contains the given text, ignoring case.
        // single then requires exactly one such switch.
        settings.requireView().findViewsWithText(autoplay, Preference.ContinuousPlayback.name, android.view.View.FIND_VIEWS_WITH_TEXT)
        assertTrue(Preference.ContinuousPlayback.getValue())
        (autoplay.single() as android.widget.Switch).performClick()
        // The preference starts true, and one click on the switch writes false.
        assertFalse(VHXApplication.preferences.continuousPlayback)
    }

    @Test
    fun `a forced sign-out shows its dialog, and signing out restarts the TV home`() {
        // A stored token the server refuses sets off the forced sign-out when the activity starts.
        VHXApplication.preferences.privateOAuthToken = OAuthToken("revoked-token", "invalid_token")
        val activity = launchTv()
        // Activities of earlier tests stay resumed and observe the same refusal, so the dialog is taken from this one.
        fun shown() = (activity.supportFragmentManager.findFragmentByTag(TvActionDialog::class.java.name) as? TvActionDialog)?.dialog as? AlertDialog
        waitFor { shown()?.isShowing == true }
        val dialog = shown()!!
        assertEquals(activity.getString(R.string.tv_forced_sign_out_message), dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The positive button signs out and starts a new TvHomeActivity, and this one finishes.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertFalse(VHXApplication.preferences.isLoggedIn)
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(TvHomeActivity::class.java.name, restart.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun `the library shows the user's list, and its empty page when signed out`() {
        // Signed out, the library's only child is its empty page.
        assertTrue(launchTv().tab<TvLibraryFragment>(TvHomeFragment.TAB_LIBRARY).childFragmentManager.fragments.single() is TvLibraryEmptyFragment)

        signIn()
        // Adding video 100 before launch gives the library a single My List row holding it.
        RestClient.getApiServicesV2().addToMyList(100, "video").blockingAwait()
        val library = launchTv().tab<TvLibraryFragment>(TvHomeFragment.TAB_LIBRARY)
        waitFor { (library.childFragmentManager.fragments.singleOrNull() as? RowsSupportFragment)?.adapter?.size() == 1 }
        val row = (library.childFragmentManager.fragments.single() as RowsSupportFragment).adapter.get(0) as ListRow
        assertEquals("My List", row.headerItem.name)
        assertEquals(100L, (row.adapter.get(0) as Item).id)
    }

    @Test
    fun `the first launch sends INSTALL, one product details screen stays, and gates go to their container`() {
        val activity = launchTv()
        // The first launch posts an install event. The server keeps each posted event, and its
        // action field is matched here.
        waitFor { stub.events.any { it["action"]?.asString == "install" } }
        repeat(2) {
            activity.navigateToFragment(TvItemDetailsFragment.newInstance(ItemContext(OTTProduct(2, "Night Harbour"))))
            idle()
        }
        // Two navigations to details of the same product leave one details fragment.
        assertEquals(1, activity.supportFragmentManager.fragments.count { it is TvItemDetailsFragment })
        activity.navigateToFragment(RoadblockGateFragment())
        idle()
        val gate = activity.supportFragmentManager.fragments.filterIsInstance<RoadblockGateFragment>().single()
        // The gate's view sits directly in the gate container, not in the main screen area.
        assertEquals(R.id.gate_container, (gate.requireView().parent as View).id)
    }

    @Test
    fun `the D-pad reaches the purchase screen of a product's gate`() {
        val activity = launchTv()
        val gate = TvodGateFragment.newInstance(ItemContext(OTTProduct(2, "Night Harbour")), Screen.PRODUCT_DETAIL)
        activity.navigateToFragment(gate)
        // Waits until the purchase child fragment has views; the elvis yields 0 before the
        // comparison, so a missing view counts as empty.
        waitFor { ((gate.childFragmentManager.fragments.lastOrNull() as? TvPurchaseProductFragment)?.view as? ViewGroup)?.childCount ?: 0 > 0 }
        gate.getView(NavButton.CLOSE)!!.requestFocus()
        // onKeyDown returns true when the activity takes the key. Down from the close button must
        // move focus into the purchase screen.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)))
        assertTrue(gate.childFragmentManager.fragments.last().requireView().hasFocus())
    }

    @Test
    fun `back lets the library return to its first row before the home closes`() {
        signIn()
        RestClient.getApiServicesV2().addToMyList(100, "video").blockingAwait()
        // The seeded purchase of product 2 gives the library a second row, so row 1 can be
        // selected.
        stub.purchases["viewer@example.com"] = mutableSetOf(2L)
        val activity = launchTv()
        val library = activity.tab<TvLibraryFragment>(TvHomeFragment.TAB_LIBRARY)
        val rows = { library.childFragmentManager.fragments.singleOrNull() as? RowsSupportFragment }
        waitFor { rows()?.adapter?.size() == 2 }
        rows()!!.setSelectedPosition(1, false)
        activity.onBackPressed()
        idle()
        // One back press puts the selection back on row 0 and also finishes the activity.
        assertEquals(0, rows()!!.selectedPosition)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun `a gamepad trigger reaches the visible player`() {
        val activity = launchTv()
        val player = TvPlaybackFragment(100)
        activity.navigateToFragment(player)
        val controls = { player.adapter?.takeIf { it.size() > 0 }?.get(0) as? PlaybackControlsRow }
        // A duration of 30 000 ms shows the player has loaded the server's video before the
        // trigger is sent.
        waitFor { controls()?.duration == 30_000L }
        val axes = MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_RTRIGGER, 1f) }
        val props = MotionEvent.PointerProperties().apply { toolType = MotionEvent.TOOL_TYPE_UNKNOWN }
        // One pointer with the right trigger fully pressed (axis 1.0) from a joystick source.
        // onGenericMotionEvent must report it as handled.
        assertTrue(activity.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, arrayOf(props), arrayOf(axes), 0, 0, 1f, 1f, 0, 0, android.view.InputDevice.SOURCE_JOYSTICK, 0)))
        // The position must reach at least 10 000 ms, so the trigger moved playback forward.
        waitFor { controls()!!.currentPosition >= 10_000L }
    }

    @Test
    fun `a typed search shows its spinner, then no results, and a failed one shows an error whose retry searches again`() {
        val activity = launchTv()
        val search = activity.tab<TvSearchFragment>(TvHomeFragment.TAB_SEARCH)
        val results = ViewModelProviders.of(activity).get(TvSearchViewModel::class.java).adapter
        // Child 1 of the results container is the spinner.
        val spinner = search.requireView().findViewById<ViewGroup>(R.id.resultsContainer).getChildAt(1)
        val spinnerSeen = mutableListOf<Pair<SearchState, Int>>()
        // Records each state with the spinner's visibility at the moment the state changes.
        results.searchState.observeForever { spinnerSeen += it to spinner.visibility }
        val field = search.requireView().findViewById<TvSearchBar>(R.id.searchBar).searchField
        field.setText("zzz")
        idle()
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitFor { results.searchState.value == SearchState.NO_RESULTS }
        // The spinner shows only while SEARCHING and is invisible both before and after.
        assertEquals(listOf(SearchState.IDLE to View.INVISIBLE, SearchState.SEARCHING to View.VISIBLE, SearchState.NO_RESULTS to View.INVISIBLE), spinnerSeen)

        val server = VHXApplication.preferences.baseUrl
        VHXApplication.preferences.baseUrl = "http://127.0.0.1:9/"
        // RestClient is reset after each base URL change so that the next request uses the new
        // address.
        RestClient.reset()
        search.onSearchQuerySubmit("night")
        // The failed search puts an error fragment with a view into the error container.
        waitFor { search.childFragmentManager.findFragmentById(R.id.errorContainer)?.view != null }
        VHXApplication.preferences.baseUrl = server
        RestClient.reset()
        search.requireView().findViewById<View>(R.id.tv_error_retry).performClick()
        waitFor { results.searchState.value == SearchState.RESULTS }
        // A successful retry removes the error fragment from its container.
        assertNull(search.childFragmentManager.findFragmentById(R.id.errorContainer))
    }

    @Test
    fun `the D-pad moves between the search bar, its orb and the rows, and a result opens its details`() {
        val activity = launchTv()
        val search = activity.tab<TvSearchFragment>(TvHomeFragment.TAB_SEARCH)
        search.onSearchQuerySubmit("night")
        waitFor { ViewModelProviders.of(activity).get(TvSearchViewModel::class.java).adapter.searchState.value == SearchState.RESULTS }
        val bar = search.requireView().findViewById<TvSearchBar>(R.id.searchBar)
        // Sends the key to the activity, idles, and returns whether the activity took the key.
        fun press(key: Int) = activity.onKeyDown(key, KeyEvent(KeyEvent.ACTION_DOWN, key)).also { idle() }
        bar.searchField.requestFocus()
        // The menu closes as the focus leaves it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        assertTrue(bar.speechOrb!!.hasFocus())
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(bar.searchField.hasFocus())
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(search.verticalGridView.hasFocus())
        press(KeyEvent.KEYCODE_DPAD_UP)
        // Up from the results goes to the speech orb, not back to the text field.
        assertTrue(bar.speechOrb!!.hasFocus())

        val card = (search.getRowViewHolder(0) as ListRowPresenter.ViewHolder).gridView.findViewHolderForAdapterPosition(0)
        (card as ItemBridgeAdapter.ViewHolder).viewHolder.view.performClick()
        idle()
        val details = activity.supportFragmentManager.fragments.filterIsInstance<TvItemDetailsFragment>().single()
        // The details fragment stores the item's class name under the ITEM key with the helper
        // suffix. Video means the result opened a video's details.
        assertEquals(Video::class.java.name, details.requireArguments().getString("${TvItemDetailsFragment.ITEM}.FragmentBundleHelper.ItemType"))
    }

    @Test
    fun `voice search asks for the microphone, a refusal offers a retry, a final one the app's settings`() {
        val activity = launchTv()
        val search = activity.tab<TvSearchFragment>(TvHomeFragment.TAB_SEARCH)
        // Checks that audio is the only permission requested, sets whether a rationale should be
        // shown, delivers a denial to the search fragment, and confirms the dialog that follows.
        fun refuse(rationale: Boolean) {
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
            shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, rationale)
            @Suppress("DEPRECATION")
            search.onRequestPermissionsResult(TvSearchFragment.AUDIO_PERMISSION_REQUEST_CODE, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            idle()
            val dialog = activity.supportFragmentManager.findFragmentByTag(TvActionDialog::class.java.name) as TvActionDialog
            (dialog.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
        }
        search.requestAudioPermission()
        // A refusal with a rationale leads to a dialog whose confirm asks again, so the second
        // call reads a new request.
        refuse(rationale = true)
        refuse(rationale = false)
        // After a refusal without a rationale, confirming the dialog opens the app's system
        // settings page.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun `the QA switches and the subscription failure list show only with the QA settings on, and write the preferences`() {
        // Collects every view whose text contains name, ignoring case.
        fun TvSettingsFragment.find(name: String) = ArrayList<View>().also { requireView().findViewsWithText(it, name, View.FIND_VIEWS_WITH_TEXT) }
        // Without the QA flag the SignInOnly switch is absent.
        assertTrue(launchTv().tab<TvSettingsFragment>(TvHomeFragment.TAB_SETTINGS).find(Preference.SignInOnly.name).isEmpty())

        // The flag is written before launch, so the settings tab built at launch shows the QA
        // entries.
        VHXApplication.preferences.edit().putBoolean("qa_settings_enabled", true).apply()
        val settings = launchTv().tab<TvSettingsFragment>(TvHomeFragment.TAB_SETTINGS)
        (settings.find(Preference.SignInOnly.name).single() as Switch).performClick()
        assertTrue(Preference.SignInOnly.getValue())
        assertTrue((settings.find("None").single() as RadioButton).isChecked)
        settings.find("Payment required").single().performClick()
        // Choosing "Payment required" writes its error code to the preference.
        assertEquals("payment_required_error", VHXApplication.preferences.getString("subscription_failure_reason", null))
        // The choices act as one group: checking "Payment required" clears "None".
        assertEquals(listOf(false, true), listOf("None", "Payment required").map { (settings.find(it).single() as RadioButton).isChecked })
    }
}
