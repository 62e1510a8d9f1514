package tv.vhx.ui.access

import android.app.Activity
import android.os.Looper
import android.view.View
import java.time.Duration
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.extension.stackTag
import tv.vhx.ui.subscription.utils.LineEditText
import tv.vhx.waitUntil

/**
 * Hosts gates in a plain FragmentActivity, the way the home activities do: in the content
 * container, on the back stack under the gate's stack tag. The access client's memory of an
 * earlier test's user is dropped first.
 */
fun hostActivity(): FragmentActivity {
    AccessApiClient.onSignOut()
    return Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
}

fun FragmentActivity.show(fragment: Fragment) {
    // The fragment is added, not replaced, so an earlier screen stays under it. The stack tag
    // names both the fragment and its back stack entry.
    supportFragmentManager.beginTransaction().add(android.R.id.content, fragment, fragment.stackTag).addToBackStack(fragment.stackTag).commit()
    // `commit` is asynchronous, so idling runs it and the views exist when this returns.
    idle()
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * The looper runs before each check, so posted results are handled before the condition is read.
 */
fun waitFor(condition: () -> Boolean) = waitUntil { idle(); condition() }

/** Waits for [condition], letting the main looper's clock run so that delayed steps and views follow. */
fun waitForTime(condition: () -> Boolean) = waitFor {
    // Each check moves the clock by 50 ms so delayed posts come due. `idle` alone runs only what
    // is due now.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    condition()
}

/**
 * Signs in at the stand-in server as a gate would, without the gate.
 */
fun signIn(email: String = "viewer@example.com", password: String = "stub-password") {
    val response = RestClient.getApiServicesV2().signIn(mapOf("username" to email, "password" to password)).blockingGet()
    // Only the token is stored; the user is not fetched here.
    VHXApplication.preferences.privateOAuthToken = OAuthToken(response.accessToken, response.refreshToken)
}

/**
 * Goes through an open auth gate's steps as the user does: the e-mail and Continue, then the password and Continue.
 */
fun Activity.signInThroughGate(email: String = "viewer@example.com", password: String = "stub-password") {
    // The gate's fields may appear only after an asynchronous step, so each one is waited for
    // before it is used.
    waitFor { findViewById<LineEditText>(R.id.email_field) != null }
    findViewById<LineEditText>(R.id.email_field).editText.setText(email)
    findViewById<View>(R.id.email_continue).performClick()
    waitFor { findViewById<LineEditText>(R.id.sign_in_password_field) != null }
    findViewById<LineEditText>(R.id.sign_in_password_field).editText.setText(password)
    findViewById<View>(R.id.sign_in_password_continue).performClick()
}
