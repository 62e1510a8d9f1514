/*
 * Checks that CommentBox's send button follows the input: it is disabled while the text is empty
 * or only whitespace, enabled otherwise, and a click reports a Post action carrying the typed
 * text.
 */
package tv.vhx.comment

import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.R
import tv.vhx.ui.access.hostActivity

@RunWith(RobolectricTestRunner::class)
class CommentBoxTest {
    @Test
    fun sendStaysDisabledWhileTheBoxIsBlankAndPostsTheTypedText() {
        val posted = mutableListOf<String>()
        val box = CommentBox(hostActivity())
        // The cast holds because Post is the only action this test triggers.
        box.render(CommentBox.State(hasPermissionToComment = true, onAction = { posted += (it as CommentBox.CommentBoxAction.Post).content }))
        val input = box.findViewById<EditText>(R.id.comment_box_input)
        val send = box.findViewById<TextView>(R.id.send_button)
        assertFalse(send.isEnabled)

        // Whitespace-only text still counts as blank.
        input.setText("   ")
        assertFalse(send.isEnabled)
        input.setText("Nice one")
        assertTrue(send.isEnabled)
        send.performClick()
        assertEquals(listOf("Nice one"), posted)
    }
}
