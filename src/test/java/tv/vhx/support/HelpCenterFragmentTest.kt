/*
 * Drives the phone support screen through Robolectric: openSupport starts it as the app does,
 * idleUntil runs the main looper while OttStubServer answers, and each test then reads the article
 * list, the network error view or the intents the activity started. The class-level shadow
 * OptedOutBrand replaces Resources.getBoolean in every test, but it changes a result only while
 * its companion flag is set. The opt-out test turns that flag on to get an e-mail chooser instead
 * of the contact form, and sets it back to false at its end.
 */
package tv.vhx.support

import android.content.Intent
import android.content.res.Resources
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowResources
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.startStubApi
import tv.vhx.stub.OttStubServer
import tv.vhx.util.connectivity.NetworkErrorView
import zendesk.support.guide.ViewArticleActivity

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [OptedOutBrand::class])
class HelpCenterFragmentTest {
    /**
     * The list's children are the rows laid out at that moment, which the tests read as TextViews.
     */
    private fun ZendeskActivity.list() = findViewById<RecyclerView>(R.id.help_center_article_list)

    /**
     * The error view has no id to look up, so it is searched for among the direct children of the
     * first fragment's coordinator container. Null means none is there, which the retry test uses
     * to check that the view has gone.
     */
    private fun ZendeskActivity.errorView() = supportFragmentManager.fragments[0].requireView().findViewById<CoordinatorLayout>(R.id.container).let { container ->
        (0 until container.childCount).map { container.getChildAt(it) }.filterIsInstance<NetworkErrorView>().firstOrNull()
    }

    @Test
    fun helpCenterListsSectionsOpensACachedArticleAndTheContactForm() {
        val stub = startStubApi()
        val activity = openSupport().get()
        assertEquals(ZendeskActivity::class.java, activity.javaClass)
        idleUntil { activity.list().childCount == 5 }
        val rows = (0 until 5).map { (activity.list().getChildAt(it) as TextView).text.toString() }
        assertEquals(listOf("Getting started", "Signing in", "Watching on a TV", "Billing", "Cancelling a subscription"), rows)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loadingView).visibility)

        activity.list().getChildAt(1).performClick()
        var articleIntent: Intent? = null
        // nextStartedActivity removes the intent it returns, so the intent is kept in the same
        // poll that first sees it.
        idleUntil { shadowOf(activity).nextStartedActivity?.also { articleIntent = it } != null }
        assertEquals(ViewArticleActivity::class.java.name, articleIntent!!.component!!.className)
        // Served from the cache: the server is gone.
        stub.stop()
        // The activity is built only after the server has stopped, so nothing it shows can come
        // from a new request.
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
        // Binding port 0 takes a free port, and use closes it at once, so nothing listens there.
        // The first load fails, and the same port is later handed to the server for the retry.
        val port = ServerSocket(0).use { it.localPort }
        VHXApplication.preferences.baseUrl = "http://localhost:$port/"
        val activity = openSupport().get()
        idleUntil { activity.errorView() != null }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loadingView).visibility)

        // The server comes up on the port the app already points at, so the retry succeeds without
        // a change to the base URL.
        val stub = OttStubServer().also { it.start(port) }
        activity.errorView()!!.findViewById<View>(R.id.network_error_retry_button).performClick()
        idleUntil { activity.list().childCount == 5 }
        assertNull(activity.errorView())
        stub.stop()
    }

    @Test
    fun anOptedOutBrandGetsAPrefilledEmailInstead() {
        // From here the shadow answers true for the brand opt-out boolean. Every other boolean
        // still comes from the real resources.
        OptedOutBrand.optedOut = true
        val stub = startStubApi()
        val activity = openSupport().get()
        activity.findViewById<ImageView>(R.id.contact_support_button).performClick()

        // On this path the click starts the chooser directly, so it is read without idling the
        // looper.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val email = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, email.action)
        assertEquals("mailto:", email.dataString)
        assertEquals(listOf("support@streaming.example"), email.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        assertEquals("Support request: VHX - Android 1.0.0", email.getStringExtra(Intent.EXTRA_SUBJECT))
        val body = email.getStringExtra(Intent.EXTRA_TEXT)!!.lines()
        assertEquals(listOf("", "Please describe your issue here.", "- - -", "VHX"), body.take(4))
        // Index 4 of the body is not checked. The last two lines carry the version with its build
        // number, then the Android release.
        assertEquals(listOf("v1.0.0 | 1", "Android 15"), body.drop(5))
        // Opting out leaves the help center in the container rather than swapping in the contact
        // form.
        assertTrue(activity.supportFragmentManager.findFragmentById(com.usratv.R.id.container) is HelpCenterFragment)
        OptedOutBrand.optedOut = false
        stub.stop()
    }
}

/** A brand that opts out of Zendesk while [optedOut] is set: the brand setting reads true. */
@Implements(Resources::class)
class OptedOutBrand : ShadowResources() {
    @RealObject
    private lateinit var resources: Resources

    /**
     * Only the opt-out id with the flag on is answered here. Every other call goes through the
     * reflector to the real method, so values from the resource files are unchanged.
     */
    @Implementation
    protected fun getBoolean(id: Int): Boolean =
        (optedOut && id == R.bool.brand_zendesk_opt_out) || reflector(ResourcesDirect::class.java, resources).getBoolean(id)

    companion object {
        // Static, so it outlives a single test. Only the opt-out test sets it.
        var optedOut = false
    }

    @ForType(Resources::class)
    interface ResourcesDirect {
        /**
         * Direct makes the reflector call Resources' own getBoolean and skip this shadow;
         * otherwise the shadow would call itself without end.
         */
        @Direct
        fun getBoolean(id: Int): Boolean
    }
}
