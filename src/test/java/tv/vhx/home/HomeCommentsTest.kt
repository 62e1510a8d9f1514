/*
 * Tests the comments tab of video 100's details inside HomeActivity against StubApiRule's server.
 * It covers listing, posting, deleting and reporting comments, opening replies, a failed post, and
 * the gate shown to a signed-out user. openComments navigates to the details, selects the second
 * tab and returns its CommentsView; rows() reads each row's texts, and options() opens a row's
 * sheet keyed by label. The h1000dp qualifier gives the list room to lay out every row, since
 * rows() sees only laid-out children.
 */
package tv.vhx.home

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import tv.vhx.R
import tv.vhx.StubApiRule
import tv.vhx.comment.CommentDetailFragment
import tv.vhx.comment.CommentsView
import tv.vhx.startStubApi
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.access.idle
import tv.vhx.ui.access.signIn
import tv.vhx.video.CommentsOptionsDialogFragment
import tv.vhx.video.VideoDetailsFragment

/**
 * The comments tab of a video's details, opened in HomeActivity, on the stand-in server. The
 * screen is tall enough for the tab to show every comment.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class HomeCommentsTest {
    @get:Rule
    val api = StubApiRule()
    /**
     * Delegates to the rule's server property, so assigning stub hands the rule a new server.
     */
    private var stub by api::server

    /** Opens video 100's details on its comments tab and gives the tab's view. */
    private fun openComments(): Pair<HomeActivity, CommentsView> {
        val activity = launch()
        pastSplash()
        activity.navigateToFragment(VideoDetailsFragment.newInstance(100))
        // Two tabs mean the details have loaded, including the comments tab.
        waitForLayout { activity.findViewById<TabLayout>(R.id.tab_layout)?.tabCount == 2 }
        // Tab index 1 is the comments tab.
        activity.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        val pager = activity.findViewById<ViewPager2>(R.id.view_pager)
        // Waits for the pager to settle on page 1 and for that page's CommentsView to exist.
        waitForLayout { pager.currentItem == 1 && find<CommentsView>(pager) != null }
        return activity to find<CommentsView>(pager)!!
    }

    /**
     * The list is the CommentsView's first child.
     */
    private val CommentsView.list get() = getChildAt(0) as RecyclerView
    private fun CommentsView.rows() = (0 until list.childCount).map { texts(list.getChildAt(it)) }

    /** Opens the options of the comment in [row] and gives the options' labels and rows. */
    private fun HomeActivity.options(view: CommentsView, row: Int): Map<String, View> {
        (view.list.getChildAt(row) as ViewGroup).getChildAt(1).performClick()
        idle()
        // last() takes the sheet just opened, since earlier sheets may still be in the fragment
        // manager.
        val sheet = supportFragmentManager.fragments.filterIsInstance<CommentsOptionsDialogFragment>().last().view as RecyclerView
        // Keyed by label so a test can pick a choice by name; if two rows shared a label, only the
        // last would be kept.
        return (0 until sheet.childCount).map { sheet.getChildAt(it) }
            .associateBy { it.findViewById<TextView>(R.id.dialog_item_options_button_label).text.toString() }
    }

    @Test
    fun theTabListsPostsAndOpensCommentsAndTheirOptionsWorkAtTheServer() {
        signIn()
        val (activity, comments) = openComments()
        // The server seeds two comments; row 1 belongs to another user.
        waitForLayout { comments.rows().size == 2 }
        assertTrue(comments.rows()[1].contains("Looking forward to the next one."))

        val input = comments.findViewById<EditText>(R.id.comment_box_input)
        val send = comments.findViewById<TextView>(R.id.send_button)
        // Send starts disabled while the box is empty.
        assertFalse(send.isEnabled)
        input.setText("Great episode")
        send.performClick()
        // A successful post adds a third row and clears the box.
        waitForLayout { comments.rows().size == 3 && input.text.isEmpty() }
        assertTrue(comments.rows()[2].contains("Great episode"))

        // The user's own comment offers delete and not report; another's offers report.
        assertEquals(setOf("Copy", "Delete"), activity.options(comments, 2).keys)
        // Each options() call opens a fresh sheet, so one is opened per action.
        activity.options(comments, 2).getValue("Delete").performClick()
        waitForLayout { comments.rows().size == 2 }
        activity.options(comments, 1).getValue("Report").performClick()
        waitForLayout { stub.reports.isNotEmpty() }
        // The server records the reporter and comment id 2.
        assertEquals("viewer@example.com" to 2L, stub.reports.single())

        // A comment opens its replies with a reply box.
        comments.list.getChildAt(1).performClick()
        // The reply screen is a CommentDetailFragment nested in a top-level fragment's child
        // manager, so each child manager is searched.
        waitForLayout { activity.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.any { it is CommentDetailFragment } }
        val replies = activity.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .filterIsInstance<CommentDetailFragment>().single().view as CommentsView
        // The parent comment and its one reply make two rows.
        waitForLayout { replies.rows().size == 2 }
        assertTrue(replies.rows()[1].contains("Me too."))
        assertTrue(replies.findViewById<EditText>(R.id.comment_box_input).isEnabled)
        // The replies screen hides the list under it.
        assertNotNull((replies.parent as View).background)
    }

    @Test
    fun aFailedPostShowsTheErrorAndKeepsTheText() {
        signIn()
        val (_, comments) = openComments()
        waitForLayout { comments.rows().size == 2 }
        // With the server stopped, the post fails.
        stub.stop()
        val input = comments.findViewById<EditText>(R.id.comment_box_input)
        input.setText("Lost words")
        comments.findViewById<TextView>(R.id.send_button).performClick()
        // The failure shows a toast.
        waitForLayout { ShadowToast.getTextOfLatestToast() != null }
        // The typed text stays in the box after the failure.
        assertEquals("Lost words", input.text.toString())
        // A new server is assigned through the delegate, so the rule holds a running server again.
        stub = startStubApi()
    }

    @Test
    fun withoutPermissionToCommentTheBoxOpensTheGate() {
        val (activity, comments) = openComments()
        // Signed out, the input is disabled.
        assertFalse(comments.findViewById<EditText>(R.id.comment_box_input).isEnabled)
        // The click area over the box takes the click and opens a gate.
        comments.findViewById<View>(R.id.click_area).performClick()
        waitForLayout { activity.supportFragmentManager.fragments.any { it is GateFragment } }
    }
}
