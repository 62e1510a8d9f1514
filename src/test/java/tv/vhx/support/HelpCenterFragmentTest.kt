package tv.vhx.support

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.startStubApi
import tv.vhx.stub.OttStubServer
import tv.vhx.util.connectivity.NetworkErrorView
import zendesk.support.guide.ViewArticleActivity

@RunWith(RobolectricTestRunner::class)
class HelpCenterFragmentTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun ZendeskActivity.list() = findViewById<RecyclerView>(R.id.help_center_article_list)

    private fun ZendeskActivity.errorView() = supportFragmentManager.fragments[0].requireView().findViewById<CoordinatorLayout>(R.id.container).let { container ->
        (0 until container.childCount).map { container.getChildAt(it) }.filterIsInstance<NetworkErrorView>().firstOrNull()
    }

    @Test
    fun helpCenterListsSectionsOpensACachedArticleAndTheContactForm() {
        val stub = startStubApi()
        val activity = openSupport().get()
        assertEquals(ZendeskActivity::class.java, activity.javaClass)
        idleUntil { activity.list().childCount == 5 }
        val rows = (0 until 5).map { (activity.list().getChildAt(it) as android.widget.TextView).text.toString() }
        assertEquals(listOf("Getting started", "Signing in", "Watching on a TV", "Billing", "Cancelling a subscription"), rows)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loadingView).visibility)

        activity.list().getChildAt(1).performClick()
        var articleIntent: Intent? = null
        idleUntil { shadowOf(activity).nextStartedActivity?.also { articleIntent = it } != null }
        assertEquals(ViewArticleActivity::class.java.name, articleIntent!!.component!!.className)
        // Served from the cache: the server is gone.
        stub.stop()
        val article = Robolectric.buildActivity(ViewArticleActivity::class.java, articleIntent).setup().get()
        idleUntil { article.titleView.text == "Signing in" }
        assertTrue(article.bodyView.text.startsWith("Sign in with the e-mail address"))
        assertEquals(View.GONE, article.contactUsButton.visibility)

        activity.findViewById<ImageView>(R.id.contact_support_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(com.usratv.R.id.container) is ContactSupportFragment)
    }

    @Test
    fun aFailedLoadShowsTheErrorViewAndARetryShowsTheSections() {
        val port = ServerSocket(0).use { it.localPort }
        VHXApplication.preferences.baseUrl = "http://localhost:$port/"
        val activity = openSupport().get()
        idleUntil { activity.errorView() != null }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loadingView).visibility)

        val stub = OttStubServer().also { it.start(port) }
        activity.errorView()!!.findViewById<View>(R.id.network_error_retry_button).performClick()
        idleUntil { activity.list().childCount == 5 }
        assertFalse(activity.errorView() != null)
        stub.stop()
    }
}
