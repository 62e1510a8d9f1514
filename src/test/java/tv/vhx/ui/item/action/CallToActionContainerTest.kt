/*
 * Renders a CallToActionContainer in a Robolectric activity and checks four things: the layout for
 * each screen width, the button style for each position, how presses are delivered, and hiding
 * when the list is empty. render builds one CallToActionButton.State per call-to-action and passes
 * `i > 0` as the second argument, so index 0 is drawn differently from the rest. Every press
 * appends its call-to-action to pressed. render must run before button or content is used, because
 * both index into the container's children.
 */
package tv.vhx.ui.item.action

import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.valrebex.player.ott.models.video.OttVideo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.vhx.R
import tv.vhx.api.models.video.Video
import tv.vhx.ui.item.ItemContext

@RunWith(RobolectricTestRunner::class)
class CallToActionContainerTest {
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val container = CallToActionContainer(activity).also { activity.setContentView(it) }
    private val pressed = mutableListOf<CallToAction>()
    /**
     * Two actions, so the container is expected to hold two children. The SetReminder wraps video
     * 100, which is built locally, in an ItemContext.
     */
    private val callToActions = listOf(CallToAction.StartWatching(), CallToAction.SetReminder(ItemContext<OttVideo>(Video(100, "Welcome", 10, null))))

    private fun render() = container.setState(CallToActionContainer.State(
        callToActions.mapIndexed { i, cta -> CallToActionButton.State.from(cta, i > 0) { pressed += it } }
    ))

    private fun button(index: Int) = container.getChildAt(index) as CallToActionButton
    private fun content(index: Int) = button(index).findViewById<View>(R.id.cta_button_content)

    @Test
    fun thePrimaryActionComesFirstAndADoubleTapRunsItOnce() {
        render()
        // Idles the main looper so that view updates posted by setState land before the assertions
        // read them.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LinearLayout.VERTICAL, container.orientation)
        assertEquals(2, container.childCount)
        assertEquals("Watch now", button(0).findViewById<TextView>(R.id.more_options_label).text)
        assertEquals(R.drawable.cta_accent_background, shadowOf(content(0).background).createdFromResId)
        assertEquals(R.drawable.cta_outlined_background, shadowOf(content(1).background).createdFromResId)

        // Two clicks on the first button and one on the second still yield exactly the two
        // call-to-actions, in order, so the repeated click on the first button is dropped.
        content(0).performClick()
        content(0).performClick()
        content(1).performClick()
        assertEquals(callToActions, pressed)

        // A loading button shows its spinner in place of its content.
        button(1).setState(CallToActionButton.State(label = "Wait", actionHandler = {}))
        // Idles again, because the button's state change is applied through the looper before
        // visibility can be checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(content(1).isShown)
        assertTrue(button(1).findViewById<View>(R.id.cta_button_progress).isShown)

        // An empty list hides the whole container rather than leaving an empty row behind.
        container.setState(CallToActionContainer.State(emptyList()))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(container.isShown)
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun aTabletLaysTheActionsOutInARowOfEqualWidths() {
        // No looper idle here: orientation and layout params are already set when setState
        // returns.
        render()
        assertEquals(LinearLayout.HORIZONTAL, container.orientation)
        // Equal widths for both buttons. Only the second button needs a left margin, as the gap
        // between the two.
        assertEquals(button(0).layoutParams.width, button(1).layoutParams.width)
        assertTrue((button(1).layoutParams as LinearLayout.LayoutParams).leftMargin > 0)
    }
}
