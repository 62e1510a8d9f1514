/*
 * Exercises the options sheet opened from a comment row in a CommentsView fed by a
 * CommentsController for video 100, against the server from startStubApi. show() wires the view's
 * copy, delete and report actions, then options(row) opens a row's sheet and returns its rows. The
 * tests check which choices appear for the comment's owner, for other signed-in users and for
 * signed-out users, and what each choice does at the server.
 */
package tv.vhx.comment

import android.content.ClipboardManager
import android.content.Context
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.R
import tv.vhx.api.models.video.Video
import tv.vhx.controllers.CommentsController
import tv.vhx.startStubApi
import tv.vhx.ui.access.hostActivity
import tv.vhx.ui.access.idle
import tv.vhx.ui.access.signIn
import tv.vhx.ui.access.waitFor
import tv.vhx.ui.item.ItemContext
import tv.vhx.video.CommentsOptionsDialogFragment

@RunWith(RobolectricTestRunner::class)
class CommentOptionsBottomSheetDialogTest {
    private val stub = startStubApi()
    private val activity = hostActivity()
    /**
     * The controller loads video 100's comments; show() then waits for two rows.
     */
    private val controller = CommentsController(ItemContext(Video(100, "Welcome", 10, null)))
    private val view = CommentsView(activity).also { activity.setContentView(it) }
    /**
     * Read again on each use, because the CommentsView's list is its first child.
     */
    private val list get() = view.getChildAt(0) as RecyclerView

    @After
    fun stop() = stub.stop()

    private fun show() {
        // The same handling as the video's comments tab gives each choice.
        view.state = CommentsView.State(controller.source, hasPermissionToComment = true, onAction = { action ->
            when (action) {
                is CommentsView.CommentsAction.Copy -> (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                    .setPrimaryClip(android.content.ClipData.newPlainText("Comment", action.comment.content))
                is CommentsView.CommentsAction.Delete -> controller.delete(action.comment) {}
                is CommentsView.CommentsAction.Report -> controller.report(action.comment) {}
                else -> Unit
            }
        })
        // Comments load asynchronously, so the test waits for both rows to be laid out.
        waitFor { list.childCount == 2 }
    }

    /** Opens the options of the comment in the given row and gives the options' rows. */
    private fun options(row: Int): List<android.view.View> {
        (list.getChildAt(row) as android.view.ViewGroup).getChildAt(1).performClick()
        // The sheet is a dialog fragment committed after the click, so the main thread is idled
        // before it is looked up.
        idle()
        // last() takes the sheet just opened, since earlier sheets may still be in the fragment
        // manager.
        val sheet = activity.supportFragmentManager.fragments.filterIsInstance<CommentsOptionsDialogFragment>().last().view as RecyclerView
        return (0 until sheet.childCount).map { sheet.getChildAt(it) }
    }

    private fun List<android.view.View>.labels() = map { it.findViewById<TextView>(R.id.dialog_item_options_button_label).text.toString() }

    @Test
    fun theOwnerMayCopyAndDeleteOthersMayCopyAndReport() {
        signIn()
        show()
        // Row 1 is another user's comment, so its sheet offers Report in place of Delete.
        val others = options(1)
        assertEquals(listOf("Copy", "Report"), others.labels())
        // Report is the second row; the server records the reporter and comment id 2.
        others[1].performClick()
        waitFor { stub.reports.isNotEmpty() }
        assertEquals("viewer@example.com" to 2L, stub.reports.single())

        // Row 0 is the signed-in user's own comment.
        val own = options(0)
        assertEquals(listOf("Copy", "Delete"), own.labels())
        own[0].performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("A fine start.", clipboard.primaryClip!!.getItemAt(0).text.toString())

        // A new sheet is opened for Delete; afterwards only comment 2 remains, both in the list
        // and in the controller's source.
        options(0)[1].performClick()
        waitFor { list.childCount == 1 }
        assertEquals(listOf(2L), controller.source.comments.value!!.map { it.id })
    }

    @Test
    fun signedOutUsersMayOnlyCopy() {
        // Signed out, even another user's comment offers only Copy.
        show()
        assertEquals(listOf("Copy"), options(1).labels())
    }
}
