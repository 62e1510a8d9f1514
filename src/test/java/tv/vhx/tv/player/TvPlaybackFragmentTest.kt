/*
 * Drives TV playback end to end through the activity launched from the manifest, against the stub
 * API. Each test opens a TvPlaybackFragment and waits until its controls row reports the expected
 * duration. It then sends key presses through the activity and moves the main looper's clock to
 * check positions, the up-next order, what happens at the end of a video, captions, the device
 * limit, refused or missing videos, subtitle and DRM failures, and the guest gate. The activity is
 * launched lazily, so a test can sign in before its first use. Tests write shared app preferences
 * and the static SD flag, and the After step clears only that flag.
 */
package tv.vhx.tv.player

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.leanback.widget.ListRow
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.leanback.widget.PlaybackControlsRow
import androidx.leanback.widget.PlaybackControlsRow.ClosedCaptioningAction
import com.valrebex.player.core.TextTrack
import com.valrebex.player.ott.models.video.OttStreamProvider
import java.time.Duration
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.video.Video
import tv.vhx.startStubApi
import tv.vhx.tv.details.ItemDetailsOverviewRow
import tv.vhx.tv.details.TvItemDetailsFragment
import tv.vhx.tv.home.OttDialog
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.home.launchTvController
import tv.vhx.tv.home.shown
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.access.RoadblockGateFragment
import tv.vhx.ui.access.signIn
import tv.vhx.ui.access.signInThroughGate
import tv.vhx.ui.access.waitFor
import tv.vhx.ui.item.ItemContext

/**
 * TV playback through TvHomeActivity started from the manifest, on the stand-in API server. Video 100 (30 s)
 * has English and French text tracks and 101 (45 s) and 103 up next; 101's German track has no file at the server;
 * 105 is live; 106 (40 s) is DRM-protected.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class TvPlaybackFragmentTest {
    /**
     * Started in the field initializer, so each test method gets its own server, because JUnit
     * builds a new test instance per method. It is stopped in stop().
     */
    private val stub = startStubApi()
    /**
     * Shadow of the paused main looper. idle() runs the tasks that are due, and idleFor() also
     * moves the looper's clock forward, which is what lets playback time pass in these tests.
     */
    private val looper = shadowOf(Looper.getMainLooper())
    // Launched when first used, so that a test may sign in first.
    private val controller by lazy { launchTvController() }
    /**
     * Read through the controller on every use, so it always returns the lazily launched activity,
     * including after the lifecycle calls in the first test.
     */
    private val activity: TvHomeActivity get() = controller.get()

    @After
    fun stop() {
        stub.stop()
        // The DRM test expects this static flag to end up set, so it is cleared here to keep it
        // from carrying into later tests in the same process.
        OttStreamProvider.forceSdQuality = false
    }

    /**
     * The newest player, or null once every player has closed. The tests that expect the player to
     * close wait for this to become null.
     */
    private val player get() = activity.supportFragmentManager.fragments.filterIsInstance<TvPlaybackFragment>().lastOrNull()
    /**
     * Row 0 of the player's adapter is the controls row. This throws when there is no player or
     * the adapter is empty, so use it only after awaitVideo.
     */
    private val controls get() = player!!.adapter[0] as PlaybackControlsRow
    /**
     * Row 1 is the up-next row, and its adapter holds Video items in play order.
     */
    private val upNext get() = (player!!.adapter[1] as ListRow).adapter

    private fun play(videoId: Long, durationMs: Long) {
        // A fresh fragment each time, so a second call replaces the player that is showing.
        activity.navigateToFragment(TvPlaybackFragment(videoId))
        // The duration doubles as proof that the right video loaded, for example 30_000 for video
        // 100 and 45_000 for 101.
        awaitVideo(durationMs)
    }

    /**
     * Waits while the player is null or its adapter is empty. The size check also keeps controls
     * from indexing an empty adapter. It returns once the controls row reports the expected
     * duration.
     */
    private fun awaitVideo(durationMs: Long) = waitFor { (player?.adapter?.size() ?: 0) > 0 && controls.duration == durationMs }

    private fun press(vararg keys: Int) = keys.forEach { key ->
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
        // Each key is sent as a down and then an up, so the focused view and the activity both see
        // a whole press.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
        // Idling after each key lets that key's effects settle before the next key, which a
        // sequence such as right, right, center relies on.
        looper.idle()
    }

    private fun closes(fragment: TvPlaybackFragment) {
        var destroyed = false
        // The observer is registered before navigating, so the ON_DESTROY event cannot be missed.
        // The flag only ever turns true.
        fragment.lifecycle.addObserver(LifecycleEventObserver { _, event -> destroyed = destroyed || event == Lifecycle.Event.ON_DESTROY })
        activity.navigateToFragment(fragment)
        waitFor { destroyed }
    }

    /**
     * Moves the looper's clock by whole seconds and runs every task that falls due, which is how
     * the playback position advances.
     */
    private fun pass(seconds: Long) = looper.idleFor(Duration.ofSeconds(seconds))

    /** The playback clock runs on while the test waits, so positions are checked to a second. */
    private fun assertPosition(expectedMs: Long) =
        assertTrue("at ${controls.currentPosition}", controls.currentPosition in expectedMs..expectedMs + 1_000)

    @Test
    fun `the details start action plays the video, which pauses, skips, seeks and comes back where it stopped`() {
        val details = TvItemDetailsFragment.newInstance(ItemContext(Video(100, null, null, null)))
        activity.navigateToFragment(details)
        // Waits until the details adapter exists and its loading flag reads false, so the overview
        // row and its actions are present.
        waitFor { details.model.adapter.value?.isLoading?.value == false }
        val overview = details.model.adapter.value!![0] as ItemDetailsOverviewRow
        // The first action of the overview row is the one expected to start playback.
        details.onActionClicked(overview.actionsAdapter[0] as ItemDetailsOverviewRow.ItemAction)
        awaitVideo(30_000)
        // Up next for video 100 lists 101 and then 103.
        assertEquals(listOf(101L, 103L), (0 until upNext.size()).map { (upNext[it] as Video).id })

        pass(3)
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        // After 3 s of play, play/pause pauses at about 3_000.
        assertPosition(3_000)
        val paused = controls.currentPosition
        pass(2)
        // While paused the clock no longer moves the position, so two more seconds change nothing
        // and the next checks can be exact.
        assertEquals(paused, controls.currentPosition)
        press(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
        // Fast forward adds exactly 10_000, and rewind then takes it back.
        assertEquals(paused + 10_000, controls.currentPosition)
        press(KeyEvent.KEYCODE_MEDIA_REWIND)
        assertEquals(paused, controls.currentPosition)

        // The seek bar steps through the seek provider's positions, ten seconds apart.
        player!!.requireView().findViewById<View>(R.id.playback_progress).requestFocus()
        // Starting near 3_000, two right steps move to 10_000 and then 20_000, and center commits
        // the seek.
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(20_000L, controls.currentPosition)

        controller.pause().stop()
        // Stopping and restarting the activity must bring video 100 back at the kept position of
        // 20_000.
        controller.restart().start().resume()
        awaitVideo(30_000)
        assertPosition(20_000)

        // Next, stopped before it has played, starts 101 over, not at the position kept for 100.
        press(KeyEvent.KEYCODE_MEDIA_NEXT)
        // Video 101 is stopped as soon as it loads, before any position is kept for it, so after
        // the restart it is somewhere between 0 and 1 s.
        awaitVideo(45_000)
        controller.pause().stop()
        controller.restart().start().resume()
        awaitVideo(45_000)
        assertPosition(0)
    }

    @Test
    fun `next plays the first video up next, previous goes back within 10 s and later restarts the video`() {
        play(100, 30_000)
        press(KeyEvent.KEYCODE_MEDIA_NEXT)
        // Previous is pressed at once, with well under 10 s of 101 played, so it goes back to 100.
        awaitVideo(45_000)
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        awaitVideo(30_000)

        pass(2)
        press(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
        // 2 s of play plus a 10 s fast forward gives about 12_000, which is past the 10 s mark.
        assertPosition(12_000)
        // So previous now restarts 100 instead of going back: the duration stays 30_000 and the
        // position returns to 0.
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        assertEquals(30_000L, controls.duration)
        assertPosition(0)
    }

    @Test
    fun `at the end the first video up next plays when continuous playback is on, else the player closes, or with Loop videos on starts again`() {
        VHXApplication.preferences.continuousPlayback = true
        play(100, 30_000)
        // With continuous playback on, passing the 30 s end of 100 starts 101, and the test waits
        // for its 45 s duration.
        pass(31)
        awaitVideo(45_000)

        VHXApplication.preferences.continuousPlayback = false
        // With continuous playback off, reaching the 45 s end of 101 closes the player.
        pass(46)
        waitFor { player == null }

        VHXApplication.preferences.loopVideos = true
        // Continuous playback is still off here, so only Loop videos decides what happens at the
        // end.
        play(100, 30_000)
        pass(31)
        assertTrue(player != null && controls.duration == 30_000L)
        // 31 s after the start, the looped video is about 1 s into its second run.
        assertPosition(1_000)
    }

    @Test
    fun `the captions action shows only for a video with text tracks, and its picker stores the choice`() {
        play(103, 20_000)
        // Video 103 has no text tracks, so the controls row has no secondary actions.
        assertEquals(0, controls.secondaryActionsAdapter.size())

        play(100, 30_000)
        // The captions action is first, and it starts off because nothing is stored for 100.
        assertEquals(ClosedCaptioningAction.INDEX_OFF, (controls.secondaryActionsAdapter[0] as ClosedCaptioningAction).index)
        press(KeyEvent.KEYCODE_CAPTIONS)
        // The captions key opens the picker, which lists Off first and then each track by its
        // label.
        val picker = activity.supportFragmentManager.fragments.filterIsInstance<TvSubtitlePickerFragment>().single()
        assertEquals(listOf("Off", "English", "Français"), picker.actions.map { it.title.toString() })
        picker.onGuidedActionClicked(picker.actions.single { it.title == "Français" })
        waitFor { activity.supportFragmentManager.fragments.none { it is TvSubtitlePickerFragment } }
        // Picking French closes the picker and stores fr for video 100. The stored choice is read
        // back against a track list that holds fr.
        assertEquals("fr", VHXApplication.preferences.getTextTrackId(100, listOf(TextTrack("fr", "Français", "")), null))
        // The action then shows captions as on.
        assertEquals(ClosedCaptioningAction.INDEX_ON, (controls.secondaryActionsAdapter[0] as ClosedCaptioningAction).index)
    }

    @Test
    fun `live content hides the timeline and disables seeking`() {
        play(105, 60_000)
        pass(2)
        press(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
        // Fast forward does nothing on live video 105: after 2 s the position is still about
        // 2_000.
        assertPosition(2_000)
        // The progress bar and both time labels are hidden.
        for (id in listOf(R.id.playback_progress, R.id.current_time, R.id.total_time)) {
            assertEquals(View.GONE, player!!.requireView().findViewById<View>(id).visibility)
        }
    }

    @Test
    fun `past the stream limit its dialogs sign the other devices out, and the video plays`() {
        // Another device of the account plays, beside the data set's living-room TV.
        val phone = RestClient.getApiServicesV2().signIn(mapOf("username" to "viewer@example.com", "password" to "stub-password")).blockingGet()
        // Requesting 101's files with the other device's token is what counts that device as
        // playing. Only the response is closed, and its body is not read.
        OkHttpClient().newCall(Request.Builder().url(VHXApplication.preferences.baseUrl + "videos/101/files")
            .header("Authorization", "Bearer ${phone.accessToken}").build()).execute().close()
        // Sign-in happens before the first use of activity, so the app launches already signed in.
        signIn()
        activity.navigateToFragment(TvPlaybackFragment(100))
        // The stream-limit dialog is an OttDialog among the player's child fragments. Its neutral
        // button leads to device management, and that dialog's positive button signs the other
        // devices out.
        waitFor { player?.childFragmentManager?.fragments?.any { it is OttDialog } == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        waitFor { player!!.childFragmentManager.fragments.any { it is tv.vhx.dialog.TvManageDevicesDialog } }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitVideo(30_000)
        // The stub counts exactly one revoke request.
        assertEquals(1, stub.devicesRevoked)
    }

    @Test
    fun `a video the refreshed permissions still refuse closes the player, and a missing one closes it with a toast`() {
        signIn()
        // Video 104 is still refused after the permissions of the signed-in user are refreshed, so
        // the player is destroyed.
        closes(TvPlaybackFragment(104))

        // Video 999 does not exist at the stub, so the player closes with the generic load-error
        // toast.
        closes(TvPlaybackFragment(999))
        assertEquals(activity.getString(R.string.general_content_load_title_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun `a subtitle that cannot be loaded is turned off with a toast and the video plays on`() {
        // A German choice is stored for 101, and the stub has no file for that track, so loading
        // it fails.
        VHXApplication.preferences.setTextTrackId(101, "de")
        play(101, 45_000)
        waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.video_player_load_subtitles_error) }
        // The failure clears the stored choice, so reading it back gives null.
        assertNull(VHXApplication.preferences.getTextTrackId(101, listOf(TextTrack("de", "Deutsch", "")), null))
        // Played again, with the captions off.
        waitFor { (controls.secondaryActionsAdapter[0] as ClosedCaptioningAction).index == ClosedCaptioningAction.INDEX_OFF }
        pass(2)
        assertTrue("at ${controls.currentPosition}", controls.currentPosition >= 2_000)
    }

    @Test
    fun `a DRM stream is retried once in SD, then the crypto error closes the player`() {
        activity.navigateToFragment(TvPlaybackFragment(106))
        // Video 106 first fails in normal quality and is retried with the SD flag set. When the
        // retry fails too, the error dialog shows, and its positive button closes the player.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(OttStreamProvider.forceSdQuality)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { player == null }
    }

    @Test
    fun `a subscription video refused to a guest opens the welcome gate, and once signed in through it the video plays`() {
        AccessApiClient.onSignOut() // what an earlier test's subscriber unlocked
        activity.navigateToFragment(TvPlaybackFragment(102))
        // A guest is refused subscription video 102, so the roadblock gate shows.
        waitFor { activity.shown<RoadblockGateFragment>().isNotEmpty() }
        // The sign-in entry is found by its text, and the last match is clicked.
        ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, activity.getString(R.string.subscription_sign_in_title_text), View.FIND_VIEWS_WITH_TEXT) }
            .last().performClick()
        activity.signInThroughGate()
        // After signing in through the auth gate, the 50 s video 102 plays and no gate is left
        // showing.
        awaitVideo(50_000)
        assertTrue(activity.shown<GateFragment>().isEmpty())
    }
}
