/*
 * Shows step fragments in the host from hostActivity and records every step event they post as a
 * fragment result under the key GateFragment.stepEvent. Time advances only by idling the main
 * looper for set durations, so delays are checked against exact millisecond marks. The TV test
 * turns on the leanback system feature before showing the fragment. The success step then waits
 * for its button or back instead of ending on a timer.
 */
package tv.vhx.ui.subscription.stepviews

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.tv.home.library.TvLibraryEmptyFragment
import tv.vhx.ui.access.hostActivity
import tv.vhx.ui.access.show

@RunWith(RobolectricTestRunner::class)
class StepFragmentTest {
    private val activity = hostActivity()
    private val events = mutableListOf<String?>()

    init {
        // Registered in init, before any test shows a step, so no result is missed. The bundle
        // carries the event under the same key as the request.
        activity.supportFragmentManager.setFragmentResultListener("GateFragment.stepEvent", activity) { _, result ->
            events.add(result.getString("GateFragment.stepEvent"))
        }
    }

    private fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun text(res: Int) = VHXApplication.getString(res)

    @Test
    fun theSuccessStepEndsTheGateByItselfAfterItsDelayOffTv() {
        val step = SuccessStepFragment()
        activity.show(step)
        // Nothing has been posted at 2000 ms, and allSet has arrived by 3000 ms, so the automatic
        // end falls between the two.
        advance(2000)
        assertEquals(emptyList<String>(), events)
        assertEquals(text(R.string.subscription_success_title_text), step.title)

        advance(1000)
        assertEquals(listOf("GateFragment.allSet"), events)
    }

    @Test
    fun onTvTheSuccessStepEndsByItsButtonOrBackAndTellsOfAnItemAlreadyUnlocked() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        val step = SuccessStepFragment.newInstance(itemAlreadyUnlocked = true)
        activity.show(step)
        // Five seconds pass with no event, so on TV the success step has no timer at all.
        advance(5000)
        assertEquals(emptyList<String>(), events)
        assertEquals(text(R.string.subscription_success_description_already_had_item_text), step.description)
        assertEquals(VHXApplication.getColor(R.color.white), step.titleTextView?.currentTextColor)

        activity.findViewById<View>(R.id.start_watching).performClick()
        activity.onBackPressedDispatcher.onBackPressed()
        // The button and back each post allSet once, which gives two events.
        assertEquals(listOf("GateFragment.allSet", "GateFragment.allSet"), events)
    }

    @Test
    fun theSpinnerShowsOnlyAfterTheLoadingDelayAndErrorsTellNoNetworkApart() {
        val step = TvLibraryEmptyFragment()
        activity.show(step)
        assertEquals(View.VISIBLE, step.descriptionTextView?.visibility)
        // A blank description hides its text view instead of showing whitespace.
        step.description = " "
        assertEquals(View.GONE, step.descriptionTextView?.visibility)

        val progressBar = activity.findViewById<View>(R.id.subscription_progress_bar)
        step.showLoading()
        // The spinner is still hidden at 1900 ms and shown by 2300 ms. After hideLoading it is
        // gone within 400 ms, and the step content is visible again.
        advance(1900)
        assertEquals(View.GONE, progressBar.visibility)
        advance(400)
        assertEquals(View.VISIBLE, progressBar.visibility)
        step.hideLoading()
        advance(400)
        assertEquals(View.GONE, progressBar.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.subscription_step_content).visibility)

        step.showNetworkError()
        assertEquals(text(R.string.general_errors_connection_issue_message_error), ShadowToast.getTextOfLatestToast())
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, the same call shows the no-connection message instead of the
        // connection-issue one.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        step.showNetworkError()
        assertEquals(text(R.string.general_no_connection_error), ShadowToast.getTextOfLatestToast())
    }
}
