/*
 * Runs the real HomeActivity against the server from startStubApi and walks through the video
 * details screen. It covers loading and error closing, playback controls, fullscreen,
 * picture-in-picture, skipping, continuous play, gates, the stream limit, downloads and the
 * up-next list. open launches the activity and passes the splash only on its first call, then
 * navigates to a video, so later calls reuse the same activity. Most checks poll with waitForTime
 * over the visible texts or the player state, because loading, paging and playback all finish
 * asynchronously. start signs out and turns autoplay off before each test, so no test begins
 * signed in or playing.
 */
package tv.vhx.video

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.time.Duration
import okhttp3.OkHttpClient
import okhttp3.Request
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.home.HomeActivity
import tv.vhx.home.back
import tv.vhx.home.launch
import tv.vhx.home.pastSplash
import tv.vhx.home.texts
import tv.vhx.navigation.NavigationTarget
import tv.vhx.startStubApi
import tv.vhx.stub.OttStubServer
import tv.vhx.tv.home.OttDialog
import tv.vhx.ui.access.TvodGateFragment
import tv.vhx.ui.access.idle
import tv.vhx.ui.access.signIn
import tv.vhx.ui.access.waitForTime
import tv.vhx.util.download.manager.DLManager
import tv.vhx.util.download.manager.offlineContentApi
import tv.vhx.video.player.PlayerView
import tv.vhx.video.player.PlayerView.PlaybackState

/**
 * Video details, playing and up next, through HomeActivity started from the manifest on the
 * stand-in API server.
 */
@RunWith(RobolectricTestRunner::class)
class VideoDetailsJobsTest {
    /**
     * lateinit because the activity is launched later, either by open or by the test itself.
     */
    private lateinit var stub: OttStubServer
    private lateinit var activity: HomeActivity

    @Before
    fun start() {
        stub = startStubApi()
        AccessApiClient.onSignOut()
        VHXApplication.preferences.autoplay = false
    }

    @After
    fun stop() {
        // The player and the downloads outlive each test's application.
        VHXApplication.player.removeVideoPlayer()
        DLManager.clearDownloads()
        stub.stop()
    }

    /**
     * Null once the details fragment has been removed, which the error and back tests wait for.
     */
    private val details get() = activity.supportFragmentManager.findFragmentByTag(VideoDetailsFragment.TAG) as VideoDetailsFragment?
    private val player get() = activity.findViewById<PlayerView>(R.id.player_view)

    private fun open(videoId: Long) {
        // Launches only when no activity exists yet; a later open navigates within the same
        // activity, which the details test relies on when it counts one VideoDetailsFragment.
        if (!::activity.isInitialized) activity = launch().also { pastSplash() }
        activity.navigateTo(NavigationTarget.Video(videoId, null))
    }

    /** Waits, letting the views lay out, until [condition] holds. */
    private fun waitForTexts(vararg expected: String) = waitForTime { activity.texts().map { it.trim() }.containsAll(expected.toList()) }

    /** Presses a player control, tapping the player first when its controls have faded out. */
    private fun press(id: Int) {
        val control = player.findViewById<View>(id)
        // A hidden control means the overlay has faded. A down/up pair at (10, 10) on the player
        // container brings it back, and 400 ms of looper time lets it appear.
        if (!control.isShown) {
            val time = SystemClock.uptimeMillis()
            listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
                activity.findViewById<View>(R.id.video_player_container).dispatchTouchEvent(MotionEvent.obtain(time, time, it, 10f, 10f, 0))
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        }
        // Fails at once rather than clicking a control that is still hidden or disabled.
        assertTrue(control.isShown && control.isEnabled)
        control.performClick()
        idle()
    }

    /** Clicks the shown text, or the nearest clickable view around it. */
    private fun pressText(text: String) {
        waitForTime { activity.texts().contains(text) }
        // Depth-first search from the decor view for a shown TextView whose text matches exactly.
        // The first match in child order wins.
        fun find(view: View): View? = if (view is TextView && view.text == text && view.isShown) view
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        var clickable = find(activity.window.decorView)
        // Climbs parents until one has a click listener, because the label itself is often not
        // what handles the click.
        while (clickable != null && !clickable.hasOnClickListeners()) clickable = clickable.parent as? View
        clickable!!.performClick()
        idle()
    }

    private fun awaitPlaying(title: String) = waitForTime { player.state.title == title && player.state.playbackState == PlaybackState.PLAYING }

    /**
     * Texts of the most recent dialog, or an empty list when no dialog has been shown.
     */
    private fun dialogTexts() = ShadowDialog.getLatestDialog()?.window?.decorView?.let(::texts).orEmpty()

    @Test
    fun detailsShowTheHeaderTheDescriptionAndTheCallToActionsPrimaryFirst() {
        open(100)
        waitForTexts("Welcome", "Where the journey starts.", "Ana Lima", "Rui Sousa", "intro", "Watch now")
        // A second open on the same activity replaces the details instead of stacking another
        // fragment.
        open(104)
        waitForTexts("Night Harbour", "Buy or rent", "Sign in to watch")
        val texts = activity.texts()
        // The primary action comes before the secondary one in view order.
        assertTrue(texts.indexOf("Buy or rent") < texts.indexOf("Sign in to watch"))
        assertEquals(1, activity.supportFragmentManager.fragments.count { it is VideoDetailsFragment })
    }

    @Test
    fun aVideoTheServerDoesNotHaveAndAGeoBlockedOneCloseWithTheirMessage() {
        open(999)
        // Each failure closes the details and adds one toast. The count is cumulative: one after
        // id 999, two after id 107.
        waitForTime { details == null && ShadowToast.shownToastCount() == 1 }
        assertEquals("This content could not be loaded.", ShadowToast.getTextOfLatestToast())
        open(107)
        waitForTime { details == null && ShadowToast.shownToastCount() == 2 }
        assertEquals("This video is not available in your region.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun watchingPlaysPausesSeeksGoesFullscreenAndSavesThePlayStateAtTheServer() {
        signIn()
        open(100)
        pressText("Watch now")
        awaitPlaying("Welcome")
        press(R.id.player_play_pause)
        assertFalse(VHXApplication.player.isPlaying)
        // Taken after pausing, so the forward jump can be measured; it must be at least 10,000 ms.
        val position = VHXApplication.player.currentPosition
        press(R.id.player_forward)
        assertTrue(VHXApplication.player.currentPosition >= position + 10_000)
        press(R.id.player_fullscreen)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, activity.requestedOrientation)
        // Fullscreen follows the reported orientation: landscape enters it and portrait leaves it.
        activity.onConfigurationChanged(Configuration(activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        waitForTime { player.state.isFullscreen }
        activity.onConfigurationChanged(Configuration(activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_PORTRAIT })
        waitForTime { !player.state.isFullscreen }

        // Tapping a tag collapses the details under the metadata search; the collapsed bar expands them.
        pressText("intro")
        assertTrue(details!!.constraints.isCollapsed)
        activity.findViewById<View>(R.id.video_thumbnail_collapsed).performClick()
        assertFalse(details!!.constraints.isCollapsed)

        // Two backs leave the details. The wait then also needs the server to hold a play state
        // for video 100 under the signed-in account.
        activity.back()
        activity.back()
        waitForTime { details == null && stub.playStates["viewer@example.com"]?.get(100L) != null }
    }

    @Test
    fun inPictureInPictureItsActionPausesAndPlays() {
        open(100)
        pressText("Watch now")
        awaitPlaying("Welcome")
        activity.onPictureInPictureModeChanged(true, activity.resources.configuration)
        // The picture-in-picture action arrives as a media_control broadcast limited to the app's
        // package, and each broadcast toggles between pause and play.
        activity.sendBroadcast(Intent("media_control").setPackage(activity.packageName))
        idle()
        assertFalse(VHXApplication.player.isPlaying)
        activity.sendBroadcast(Intent("media_control").setPackage(activity.packageName))
        idle()
        assertTrue(VHXApplication.player.isPlaying)
        activity.onPictureInPictureModeChanged(false, activity.resources.configuration)
    }

    @Test
    fun skipPreviousWalksBackTheHistoryAndTheSubtitleChoiceIsRestoredPerVideo() {
        signIn()
        open(100)
        pressText("Watch now")
        awaitPlaying("Welcome")
        press(R.id.player_subtitles)
        assertEquals(listOf("Off", "English", "Français"), dialogTexts().takeLast(3))
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 2)
        // Item position 2 is the third row, Français, since Off sits at position 0.
        assertEquals("fr", VHXApplication.player.selectedTextTrack?.id)
        press(R.id.player_skip_next)
        awaitPlaying("The Long Road: Episode 1")
        // The next video starts without subtitles. The French choice comes back when the history
        // returns to video 100.
        assertNull(VHXApplication.player.selectedTextTrack)
        press(R.id.player_skip_next)
        awaitPlaying("The Long Road: Episode 2")
        press(R.id.player_skip_previous)
        awaitPlaying("The Long Road: Episode 1")
        press(R.id.player_skip_previous)
        awaitPlaying("Welcome")
        assertEquals("fr", VHXApplication.player.selectedTextTrack?.id)
        // At the start of the history the previous control is disabled.
        assertFalse(player.findViewById<View>(R.id.player_skip_previous).isEnabled)
    }

    @Test
    fun theEndOfAVideoOffersTheNextOneAndGoesOnToIt() {
        signIn()
        VHXApplication.preferences.continuousPlayback = true
        open(100)
        pressText("Watch now")
        awaitPlaying("Welcome")
        // Seeks near the end so the continuous-play popup appears, naming the next title before
        // playback moves on to it.
        VHXApplication.player.seekTo(26_000)
        waitForTime { player.findViewById<TextView>(R.id.player_continuous_popup_text).isShown }
        assertTrue(player.findViewById<TextView>(R.id.player_continuous_popup_text).text.endsWith("The Long Road: Episode 1"))
        awaitPlaying("The Long Road: Episode 1")
    }

    @Test
    fun aVideoBehindAGateRoutesToTheGateInsteadOfPlaying() {
        open(104)
        // Video 104 becomes READY, but pressing play opens the transactional gate instead of
        // playing.
        waitForTime { player.state.playbackState == PlaybackState.READY }
        press(R.id.player_play_pause)
        waitForTime { activity.supportFragmentManager.fragments.any { it is TvodGateFragment } }
        assertFalse(VHXApplication.player.isPlaying)
        // Its Close closes it.
        activity.findViewById<View>(R.id.gate_fragment_close_button).performClick()
        idle()
        assertTrue(activity.supportFragmentManager.fragments.none { it is TvodGateFragment })
    }

    @Test
    fun theConcurrentStreamLimitPostsTheConcurrentViewResult() {
        // Another phone of the account plays, beside the data set's living-room TV.
        val phone = RestClient.getApiServicesV2().signIn(mapOf("username" to "viewer@example.com", "password" to "stub-password")).blockingGet()
        // Fetching video 101's files with a second token registers another stream for the account
        // before this device signs in and tries to play.
        OkHttpClient().newCall(Request.Builder().url(VHXApplication.preferences.baseUrl + "videos/101/files")
            .header("Authorization", "Bearer ${phone.accessToken}").build()).execute().close()
        signIn()
        open(100)
        pressText("Watch now")
        // The limit appears as an OttDialog, and the player stays paused.
        waitForTime { activity.supportFragmentManager.fragments.any { it is OttDialog } }
        assertFalse(VHXApplication.player.isPlaying)
    }

    @Test
    fun aMissingDownloadOffersDownloadingAgainAndProtectedOneIsRefused() {
        val db = VHXApplication.offlineContentDatabase.writableDatabase
        // Inserts a completed download row whose file path does not exist, so pressing Watch now
        // finds the download missing.
        db.execSQL("INSERT INTO downloads VALUES (?, ?, ?, ?, ?)", arrayOf<Any?>(100L, "completed", "/gone/100.mp4", """{"id":100,"title":"Welcome"}""", null))
        open(100)
        pressText("Watch now")
        waitForTime { dialogTexts().containsAll(listOf("Download again", "Remove download")) }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Downloaded again: the file fetched anew and the download completed.
        waitForTime { File(VHXApplication.context.filesDir, "downloads/100.m3u8").exists() && offlineContentApi.hasCompleted(100).blockingGet() }
        // Marks the download completed with a DRM value the device refuses, so the next press
        // shows the protected-download message.
        db.execSQL("UPDATE downloads SET state = ?, drm = ? WHERE video_id = ?", arrayOf<Any?>("completed", "castlabs", 100L))
        // The call-to-action takes one press a second.
        Thread.sleep(1000)
        pressText("Watch now")
        waitForTime { dialogTexts().contains("This download is protected in a way this device does not support.") }
    }

    @Test
    fun upNextListsTheNextVideosAndPickingOneLoadsIt() {
        open(100)
        waitForTexts("Up next", "The Long Road: Episode 1", "Night Harbour (Trailer)")
        // Picking a row loads that video into the player, which is checked by its title only.
        pressText("Night Harbour (Trailer)")
        waitForTime { player.state.title == "Night Harbour (Trailer)" }
    }

    @Test
    fun pastEventsOfALiveEventSortFromTheirDialog() {
        // Launched directly, because this test navigates to a live event rather than a video.
        activity = launch().also { pastSplash() }
        activity.navigateTo(NavigationTarget.LiveEvent(300, null))
        waitForTexts("Past events", "Harbour Live: Rehearsal")
        activity.findViewById<View>(R.id.playlist_items_action).performClick()
        idle()
        // The last three rows of the sort dialog are the orderings, in this order.
        assertEquals(listOf("Default", "Scheduled date", "Alphabetical"), dialogTexts().takeLast(3))
    }
}
