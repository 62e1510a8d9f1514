package tv.vhx.tv.player

import android.os.Looper
import android.view.KeyEvent
import java.util.concurrent.TimeUnit
import androidx.fragment.app.FragmentActivity
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.PlaybackControlsRow
import com.valrebex.player.core.TextTrack
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.Video
import tv.vhx.startStubApi
import tv.vhx.ui.access.waitFor

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvPlaybackFragmentTest {
    private val stub = startStubApi()

    @After
    fun stop() = stub.stop()

    @Test
    fun `the player plays the video it is given, with the videos up next after it`() {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java)
        controller.get().setTheme(androidx.leanback.R.style.Theme_Leanback)
        val activity = controller.setup().get()
        val fragment = TvPlaybackFragment(100)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commit()

        waitFor { (fragment.adapter?.size() ?: 0) == 2 && (fragment.adapter[0] as PlaybackControlsRow).duration > 0 }
        val upNext = (fragment.adapter[1] as ListRow).adapter
        assertEquals(listOf(101L, 103L), (0 until upNext.size()).map { (upNext[it] as Video).id })
    }

    @Test
    fun `after the screen was stopped and resumed, next still plays the first video up next`() {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java)
        controller.get().setTheme(androidx.leanback.R.style.Theme_Leanback)
        val activity = controller.setup().get()
        val fragment = TvPlaybackFragment(100)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commit()
        val controls = { fragment.adapter[0] as PlaybackControlsRow }
        waitFor { (fragment.adapter?.size() ?: 0) == 2 && controls().duration == 30_000L }
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)

        controller.pause().stop().restart().start().resume()
        waitFor { controls().duration == 30_000L }
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT))

        // Video 101 lasts 45 s.
        waitFor { controls().duration == 45_000L }
    }

    @Test
    fun `the captions key opens the subtitle picker, whose pick is stored for the video`() {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java)
        controller.get().setTheme(androidx.leanback.R.style.Theme_Leanback)
        val activity = controller.setup().get()
        val fragment = TvPlaybackFragment(100)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commit()
        waitFor { (fragment.adapter?.size() ?: 0) > 0 && (fragment.adapter[0] as PlaybackControlsRow).duration == 30_000L }

        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAPTIONS))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAPTIONS))
        waitFor { activity.supportFragmentManager.fragments.any { it is TvSubtitlePickerFragment } }
        val picker = activity.supportFragmentManager.fragments.filterIsInstance<TvSubtitlePickerFragment>().single()
        assertEquals(listOf("Off", "English", "Français"), picker.actions.map { it.title.toString() })

        picker.onGuidedActionClicked(picker.actions.single { it.title == "Français" })
        waitFor { activity.supportFragmentManager.fragments.none { it is TvSubtitlePickerFragment } }
        assertEquals("fr", VHXApplication.preferences.getTextTrackId(100, listOf(TextTrack("fr", "Français", "")), null))
    }
}
