/*
 * Exercises the TV item details screen inside TvHomeActivity against OttStubServer: links that
 * open items, the call-to-action buttons, My List, resume and start over, the loading and error
 * states, and the metadata dialog. A server is started by the field initializer for each test
 * instance and stopped in the After method. The geo-block test stops it and later stores a new
 * server in the same field, so that one is the server that gets stopped. The private extensions
 * open a details fragment and wait for its load, then read the actions of the overview row, so
 * clicks go through onActionClicked as a real selection would.
 */
package tv.vhx.tv.details

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.leanback.widget.ListRow
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.Item
import java.net.ServerSocket
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.video.Video
import tv.vhx.startStubApi
import tv.vhx.stub.OttStubServer
import tv.vhx.tv.TvErrorFragment
import tv.vhx.tv.details.ItemDetailsOverviewRow.ItemAction
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.home.explore.TvBrowseViewModel
import tv.vhx.tv.home.launchTv
import tv.vhx.tv.home.launchTvController
import tv.vhx.tv.home.open
import tv.vhx.tv.home.shown
import tv.vhx.tv.player.TvPlaybackFragment
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.SubscriptionGateFragment
import tv.vhx.ui.access.TvodGateFragment
import tv.vhx.ui.access.idle
import tv.vhx.ui.access.signIn
import tv.vhx.ui.access.waitFor
import tv.vhx.ui.access.waitForTime
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.action.CallToAction

/**
 * Item details, their metadata dialog and the links that open them, in TvHomeActivity started from
 * the manifest under the television qualifiers, on the stand-in API server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class TvItemDetailsTest {
    /**
     * Nullable and mutable so a test can replace the server partway through. The After method
     * stops whichever instance the field holds last.
     */
    private var stub: OttStubServer? = startStubApi()

    @After
    fun stop() { stub?.stop() }

    /** Opens [item]'s details as a row of the TV home does. */
    private fun TvHomeActivity.details(item: Item): TvItemDetailsFragment {
        val fragment = TvItemDetailsFragment.newInstance(ItemContext(item))
        navigateToFragment(fragment)
        // Until the adapter or its loading flag exists, the safe calls give null rather than
        // false, so the wait goes on until loading has really finished.
        waitFor { fragment.model.adapter.value?.isLoading?.value == false }
        return fragment
    }

    /**
     * Row 0 of the details adapter is the overview row. Its actions adapter holds ItemAction
     * entries in display order, which the tests index by position or search by label.
     */
    private fun TvItemDetailsFragment.actions() = (model.adapter.value!![0] as ItemDetailsOverviewRow).actionsAdapter.let { actions ->
        (0 until actions.size()).map { actions[it] as ItemAction }
    }

    /**
     * Only TvCallToAction entries carry a CallToAction. Their simple class names, such as Purchase
     * or Authenticate, make a short list to compare, while other actions like My List or More info
     * are dropped.
     */
    private fun TvItemDetailsFragment.callsToAction() = actions().mapNotNull { (it as? ItemAction.TvCallToAction)?.callToAction?.javaClass?.simpleName }

    /**
     * single throws when no action, or more than one, has this label, so a missing button fails
     * the test at the click.
     */
    private fun TvItemDetailsFragment.click(label: String) = onActionClicked(actions().single { it.label1 == label })

    /**
     * Requires exactly one shown playback fragment and reads the video id it was started with.
     */
    private fun TvHomeActivity.playing() = shown<TvPlaybackFragment>().single().requireArguments().getLong(TvPlaybackFragment.VIDEO_ID_EXTRA)

    /**
     * Null when no details fragment or more than one is shown, or when its item is not set yet.
     */
    private fun TvHomeActivity.shownItem() = shown<TvItemDetailsFragment>().singleOrNull()?.model?.item?.value

    @Test
    fun `links open a video, a collection, a collection playing its video, and a live event`() {
        val controller = launchTvController()
        val activity = controller.get()
        controller.open("https://streaming.example/videos/101")
        waitForTime { (activity.shownItem() as? Video)?.id == 101L }

        controller.open("https://streaming.example/collections/11")
        waitForTime { (activity.shownItem() as? Collection)?.id == 11L }

        // A collection link that names a video goes straight to playback of that video instead of
        // the collection's details.
        controller.open("https://streaming.example/collections/10/videos/100")
        waitForTime { activity.shown<TvPlaybackFragment>().isNotEmpty() }
        assertEquals(100L, activity.playing())

        controller.open("https://streaming.example/live_events/300")
        // Live event 300 opens the details of video 105, and the player left by the previous link
        // must be gone by then.
        waitForTime { activity.shown<TvPlaybackFragment>().isEmpty() && (activity.shownItem() as? Video)?.id == 105L }

        // A live event with no video yet opens nothing, and its loading dialog goes.
        controller.open("https://streaming.example/live_events/301")
        // False rather than null shows that a dialog was created for the loading and has since
        // been dismissed.
        waitForTime { ShadowDialog.getLatestDialog()?.isShowing == false }
    }

    @Test
    fun `a video's details resume it or start it over, and My List toggles at the server`() {
        signIn()
        // A stored timecode of 10 for video 100 is what makes its details offer ResumeWatching as
        // the only call to action.
        RestClient.getApiServicesV2().updatePlayState(100, mapOf("timecode" to 10L)).blockingAwait()
        val activity = launchTv()
        // Only the id is given; the title and the other fields come from the server's answer.
        val details = activity.details(Video(100, null, null, null))
        assertEquals("Welcome", (details.model.item.value as Video).title)
        assertEquals(listOf("ResumeWatching"), details.callsToAction())
        assertTrue(details.model.adapter.value!![1] is ListRow)

        details.click("Add to My List")
        // The wait needs both the server-side list and the relabelled button, so the click is
        // checked at both ends before the opposite toggle.
        waitFor { stub!!.myLists["viewer@example.com"].orEmpty().contains("video:100") && details.actions().any { it.label1 == "Remove from My List" } }
        details.click("Remove from My List")
        waitFor { stub!!.myLists["viewer@example.com"].orEmpty().isEmpty() && details.actions().any { it.label1 == "Add to My List" } }

        // Both labels play video 100. Resume passes PLAYBACK_START_OVER as false and Start over
        // passes it as true.
        for ((label, startOver) in listOf("Resume watching" to false, "Start over" to true)) {
            details.click(label)
            idle()
            assertEquals(100L, activity.playing())
            assertEquals(startOver, activity.shown<TvPlaybackFragment>().single().requireArguments().getBoolean(TvPlaybackFragment.PLAYBACK_START_OVER))
        }
    }

    @Test
    fun `the call to action buys, subscribes, tells how to watch or signs in what may not be watched yet, a product plays its trailer, a live video watches live`() {
        val activity = launchTv()
        val bought = activity.details(Video(104, null, null, null))
        assertEquals(listOf("Purchase", "Authenticate"), bought.callsToAction())
        // Action 0 is the Purchase call to action, which opens the TVOD gate.
        bought.onActionClicked(bought.actions()[0])
        idle()
        assertEquals(1, activity.shown<TvodGateFragment>().size)

        val subscribed = activity.details(Video(101, null, null, null))
        assertEquals(listOf("Subscribe", "Authenticate"), subscribed.callsToAction())
        subscribed.onActionClicked(subscribed.actions()[0])
        idle()
        assertEquals(1, activity.shown<SubscriptionGateFragment>().size)
        // Action 1 is Authenticate, which opens the sign-in gate.
        subscribed.onActionClicked(subscribed.actions()[1])
        idle()
        assertEquals(1, activity.shown<AuthGateFragment>().size)

        // A product the app does not sell is bought on the site.
        val elsewhere = activity.details(Video(108, null, null, null))
        assertEquals(listOf("HowToWatch", "Authenticate"), elsewhere.callsToAction())
        elsewhere.onActionClicked(elsewhere.actions()[0])
        // HowToWatch opens a dialog, not a gate. Its message is compared with the string resource.
        assertEquals(activity.getString(R.string.tv_details_tvod_unavailable_message),
            ShadowDialog.getLatestDialog().findViewById<android.widget.TextView>(android.R.id.message).text.toString())

        // The browse rows live in the activity's shared TvBrowseViewModel. The first item of the
        // third row is the product whose trailer is video 103.
        val rows = ViewModelProviders.of(activity).get(TvBrowseViewModel::class.java).adapter
        waitFor { rows.size() == 3 }
        val product = activity.details((rows[2] as ListRow).adapter[0] as Item)
        product.click("Trailer")
        idle()
        assertEquals(103L, activity.playing())

        val live = activity.details(Video(105, null, null, null))
        assertEquals(listOf("WatchLive"), live.callsToAction())
        live.click("Watch live")
        idle()
        assertEquals(105L, activity.playing())
    }

    @Test
    fun `a slow load shows the loading overlay, and geo-blocked and failed loads offer a retry that works`() {
        val activity = launchTv()
        TvItemDetailsFragment.newInstance(ItemContext(Video(107, null, null, null))).also { activity.navigateToFragment(it) }
        // Video 107's load ends in the geo-blocked dialog, checked by its message text.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(VHXApplication.getString(R.string.video_player_errors_geoblocked_message_error),
            ShadowDialog.getLatestDialog().findViewById<android.widget.TextView>(android.R.id.message).text.toString())

        stub!!.stop()
        // The socket is bound but never accepts or answers, so the next load hangs instead of
        // failing.
        val silent = ServerSocket(0)
        VHXApplication.preferences.baseUrl = "http://localhost:${silent.localPort}/"
        val details = TvItemDetailsFragment.newInstance(ItemContext(Video(102, null, null, null))).also { activity.navigateToFragment(it) }
        idle()
        val overlay = (details.requireView() as ViewGroup).run { getChildAt(childCount - 1) } // the loading overlay, added last
        // Three seconds of looper time pass while the request still waits, and the overlay must
        // still be showing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(View.VISIBLE, overlay.visibility)
        val port = silent.localPort
        // Closing the socket makes the waiting load fail, which swaps the overlay for
        // TvErrorFragment. The port is kept for the next server.
        silent.close()
        waitFor { details.childFragmentManager.fragments.any { it is TvErrorFragment } }
        assertEquals(View.GONE, overlay.visibility)
        // Reusing the port lets the retry reach a server without changing the base URL. Storing
        // the server in stub lets the After method stop it.
        stub = OttStubServer().also { it.start(port) }
        details.requireView().findViewById<View>(R.id.tv_error_retry).performClick()
        waitFor { (details.model.item.value as? Video)?.title == "The Long Road: Episode 2" && details.childFragmentManager.fragments.none { it is TvErrorFragment } }

        // Details without a readable item say so instead of failing.
        activity.navigateToFragment(TvItemDetailsFragment())
        // toString on a null text gives "null", so the comparison stays false until the dialog
        // carries the generic message.
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<android.widget.TextView>(android.R.id.message)?.text.toString() ==
            VHXApplication.getString(R.string.general_errors_generic_check_connection_error) }
    }

    @Test
    fun `metadata open the series, and a person's videos with focus back on their row`() {
        val activity = launchTv()
        val episode = activity.details(Video(101, null, null, null))
        episode.click("More info")
        idle()
        // More info shows TvMetadataDialog as a child fragment of the details, and its collection
        // button opens the series' details.
        episode.childFragmentManager.fragments.filterIsInstance<TvMetadataDialog>().single().requireView()
            .findViewById<View>(R.id.metadataCollectionButton).performClick()
        waitFor { (activity.shownItem() as? Collection)?.title == "The Long Road" }

        val welcome = activity.details(Video(100, null, null, null))
        welcome.click("More info")
        idle()
        val dialog = welcome.childFragmentManager.fragments.filterIsInstance<TvMetadataDialog>().single()
        // Row 0 of the metadata list is a person. Clicking it opens a grid of that person's
        // videos.
        val person = dialog.requireView().findViewById<RecyclerView>(R.id.metadataList).getChildAt(0)
        person.performClick()
        idle()
        val grid = activity.shown<TvItemsGridFragment>().single()
        waitFor { grid.adapter.size() == 1 }
        assertEquals(100L, (grid.adapter[0] as Item).id)

        activity.onBackPressed()
        idle()
        // After back leaves the grid, focus must be on that same row view in the dialog, not on
        // any view that holds focus.
        assertSame(person, dialog.requireView().findFocus())
    }
}
