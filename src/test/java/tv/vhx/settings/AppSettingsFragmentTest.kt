/*
 * Tests AppSettingsFragment, hosted in a bare AppCompatActivity built for each test. Each check
 * confirms a setting is written to VHXApplication.preferences and reaches its effect: player
 * looping, downloads waiting off wifi, the stream quality label, theme recreation of HomeActivity
 * and the notification switch. switch() finds a SwitchPreferenceCompat by key. dialog returns the
 * latest AlertDialog Robolectric recorded. Tests that need the server start and stop it
 * themselves.
 */
package tv.vhx.settings

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.SwitchPreferenceCompat
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.VimeoVideoPlayer
import com.valrebex.player.ott.models.video.OttStreamProvider
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.VHXApplication.Companion.preferences
import tv.vhx.api.models.video.StreamQuality
import tv.vhx.home.HomeTabBarFragment.HomeTabBarItem
import tv.vhx.home.launchController
import tv.vhx.home.pastSplash
import tv.vhx.home.tabBar
import tv.vhx.startStubApi
import tv.vhx.waitUntil

@RunWith(RobolectricTestRunner::class)
class AppSettingsFragmentTest {
    /**
     * setup() takes the activity through create, start and resume before the fragment is added.
     */
    private val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
    private val activity get() = controller.get()
    private val fragment = AppSettingsFragment().also {
        // commitNow makes the fragment's preferences exist before the first findPreference.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, it).commitNow()
    }

    private fun switch(key: String) = fragment.findPreference<SwitchPreferenceCompat>(key)!!
    private val dialog get() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun loopIsStoredReachesThePlayerAndTheOneOfTheNextStartAndTurnsContinuousPlaybackOff() {
        assertEquals("App settings", activity.title)
        assertTrue(switch("continuous_playback").isChecked)
        // Turning loop on must also turn continuous playback off and disable its switch.
        switch("loop_videos").performClick()

        assertTrue(preferences.loopVideos)
        assertFalse(preferences.continuousPlayback)
        assertFalse(switch("continuous_playback").isChecked || switch("continuous_playback").isEnabled)

        // The app's player now starts the video again at its end instead of finishing, and so does
        // the one it makes at its next start.
        val stub = startStubApi()
        assertLoops(VHXApplication.player)
        // The application's private static "initialized" flag is reset through reflection, so
        // onCreate sets the application up again as on a fresh start. The player it then holds is
        // checked as well.
        VHXApplication::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        (RuntimeEnvironment.getApplication() as VHXApplication).onCreate()
        assertLoops(VHXApplication.player)
        stub.stop()
    }

    private fun assertLoops(player: VimeoVideoPlayer) {
        player.loadVideo(PlaybackInfo.Builder(OttStreamProvider(100), null).setVideoId(100).build())
        val looper = shadowOf(Looper.getMainLooper())
        waitUntil { looper.idle(); player.isPlaying }
        // Seeking to 29,000 ms and advancing the clock by 3 seconds is expected to carry playback
        // past the end. A looping player is still playing, back within the first 5,000 ms.
        player.seekTo(29_000)
        looper.idleFor(3, SECONDS)
        assertTrue(player.isPlaying)
        assertTrue(player.currentPosition in 1..5_000)
    }

    @Test
    fun wifiOnlyIsStoredAndSetsDownloadsWaitingOffWifi() {
        // Robolectric's network is a mobile one.
        VHXApplication.offlineContentDatabase.put(7, "downloading", null)
        // With wifi-only on, download 7 moves from "downloading" to "waiting".
        switch("sync_over_wifi_only").performClick()
        assertTrue(preferences.syncOverWifiOnly)
        assertEquals("waiting", VHXApplication.offlineContentDatabase.state(7))

        // Turning the switch off puts the same download back to "downloading".
        switch("sync_over_wifi_only").performClick()
        assertFalse(preferences.syncOverWifiOnly)
        assertEquals("downloading", VHXApplication.offlineContentDatabase.state(7))
    }

    @Test
    fun aQualityChosenInTheListIsStoredAndShownByItsLabel() {
        val streamQuality = fragment.findPreference<CustomListPreference>("stream_quality")!!
        assertEquals("Automatic", streamQuality.summary)
        streamQuality.performClick()
        // The row is picked by enum ordinal, so this relies on the list rows following
        // StreamQuality's order.
        dialog.listView.performItemClick(null, StreamQuality.LOW.ordinal, 0)

        assertEquals(StreamQuality.LOW, preferences.streamQuality)
        assertEquals("Low", streamQuality.summary)
        streamQuality.performClick()
        // Reopening the dialog must show the stored choice checked.
        assertEquals(StreamQuality.LOW.ordinal, dialog.listView.checkedItemPosition)
    }

    @Test
    fun theThemeSwitchAsksAndRecreatesTheHomeScreenWithTheSettingsAloneOnlyOnConfirm() {
        val stub = startStubApi()
        val home = launchController()
        pastSplash()
        // The first entry of the Profile tab's options opens the settings inside HomeActivity.
        home.get().tabBar.selectTabItem(HomeTabBarItem.PROFILE)
        shadowOf(Looper.getMainLooper()).idle()
        home.get().findViewById<ViewGroup>(R.id.profile_options).getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val settings = home.get().supportFragmentManager.fragments.filterIsInstance<AppSettingsFragment>().single()
        val theme = settings.findPreference<SwitchPreferenceCompat>("default_theme")!!
        assertEquals("Use the light theme", theme.title)
        theme.performClick()
        // Cancelling the prompt must leave both the switch and the stored preference off.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(theme.isChecked)
        assertFalse(preferences.useLightTheme)

        theme.performClick()
        // Confirming stores the light theme and recreates HomeActivity. Afterwards the manager
        // holds a new, visible settings fragment, the Profile tab is hidden and there is no splash
        // fragment.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(preferences.useLightTheme)
        val recreated = home.get().supportFragmentManager
        assertNotSame(settings, recreated.fragments.filterIsInstance<AppSettingsFragment>().single())
        assertTrue(recreated.fragments.filterIsInstance<AppSettingsFragment>().single().isVisible)
        assertTrue(recreated.findFragmentByTag("PROFILE")!!.isHidden)
        assertNull(recreated.findFragmentByTag("SPLASH_SCREEN_TAG"))
        stub.stop()
    }

    @Test
    fun blockedNotificationsKeepTheSwitchOffAndThePromptOpensTheSystemSettings() {
        val notifications = shadowOf(activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        notifications.setNotificationsEnabled(false)
        // Resuming brings the switch in line with the system.
        controller.pause().resume()
        assertFalse(switch("enable_notifications").isChecked)
        // While the system blocks notifications, tapping the switch leaves it off and brings up a
        // prompt.
        switch("enable_notifications").performClick()
        assertFalse(switch("enable_notifications").isChecked)

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The prompt's positive button should start the app-details system screen for a result,
        // which Robolectric records here.
        val intent = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.intent.action)

        // Back from the system settings with notifications allowed, the switch turns on.
        notifications.setNotificationsEnabled(true)
        // Delivering the result after notifications are allowed should make the fragment store
        // true and check the switch.
        shadowOf(activity).receiveResult(intent.intent, Activity.RESULT_OK, Intent())
        assertTrue(preferences.receiveNotifications)
        assertTrue(switch("enable_notifications").isChecked)
    }
}
