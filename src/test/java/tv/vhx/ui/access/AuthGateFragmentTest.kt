/*
 * Exercises the auth gate's sign-in and sign-up flows in a host activity against the stub API.
 * openPasswordStep listens for the gate's result key, shows the gate, enters the e-mail and
 * presses Continue, then returns the password step from the gate's child fragments. Each test then
 * types a password and checks the Continue state, the posted result, the login data in
 * preferences, or the e-mail requests the stub records.
 */
package tv.vhx.ui.access

import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.startStubApi
import tv.vhx.ui.subscription.stepviews.signin.SignInPasswordStepFragment
import tv.vhx.ui.subscription.utils.LineEditText

@RunWith(RobolectricTestRunner::class)
class AuthGateFragmentTest {
    private val stub = startStubApi()
    private val activity = hostActivity()
    /**
     * Stays null until the gate posts its result, and the tests wait on that change.
     */
    private var authResult: String? = null

    @After
    fun stop() = stub.stop()

    private fun openPasswordStep(email: String = "viewer@example.com"): SignInPasswordStepFragment {
        // Registered before the gate is shown, so a result posted at any time is caught. The same
        // string is used both as the request key and as the Bundle key.
        activity.supportFragmentManager.setFragmentResultListener("AuthGateFragment.authResult", activity) { _, result ->
            authResult = result.getString("AuthGateFragment.authResult")
        }
        activity.show(AuthGateFragment.newInstance(AuthGateFragment.FirstStep.SIGN_IN))
        activity.findViewById<LineEditText>(R.id.email_field).editText.setText(email)
        activity.findViewById<View>(R.id.email_continue).performClick()
        // Idling lets the e-mail step hand over to the password step before it is looked up.
        // single() fails unless there is exactly one gate and one password step.
        idle()
        return activity.supportFragmentManager.fragments.filterIsInstance<AuthGateFragment>().single()
            .childFragmentManager.fragments.filterIsInstance<SignInPasswordStepFragment>().single()
    }

    /**
     * Setting the text fires the field's watchers, which enable or disable Continue.
     */
    private fun typePassword(password: String) = activity.findViewById<LineEditText>(R.id.sign_in_password_field).editText.setText(password)

    private val continueButton: View get() = activity.findViewById(R.id.sign_in_password_continue)

    @Test
    fun theRightPasswordSignsInFetchesTheUserAndPostsTheResult() {
        val step = openPasswordStep()
        assertEquals("Sign in", step.title)

        typePassword("stub-password")
        continueButton.performClick()
        waitFor { authResult != null }

        // A correct password posts allSet, stores the user's e-mail and id from the fetched user,
        // and removes the gate.
        assertEquals("GateFragment.allSet", authResult)
        assertTrue(VHXApplication.preferences.isLoggedIn)
        assertEquals("viewer@example.com", VHXApplication.preferences.userEmail)
        assertEquals("1001", VHXApplication.preferences.userId)
        assertTrue(activity.supportFragmentManager.fragments.none { it is AuthGateFragment })
    }

    @Test
    fun continueStaysDisabledWhileThePasswordIsInvalid() {
        openPasswordStep()
        // Continue is off for an empty field, on for secret, and off again once the field is
        // cleared.
        assertFalse(continueButton.isEnabled)
        typePassword("secret")
        assertTrue(continueButton.isEnabled)
        typePassword("")
        assertFalse(continueButton.isEnabled)
    }

    @Test
    fun aWrongPasswordOffersARecoveryThatResetsItAtTheServer() {
        openPasswordStep()
        typePassword("wrong")
        continueButton.performClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }

        assertFalse(VHXApplication.preferences.isLoggedIn)
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // The positive button of the wrong-password dialog asks the stub for a reset, which it
        // records as the endpoint name paired with the e-mail.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { stub.emailsSent.isNotEmpty() }
        assertEquals("password_resets" to "viewer@example.com", stub.emailsSent.single())
    }

    @Test
    fun theMagicLinkAndForgotPasswordButtonsAskTheServer() {
        openPasswordStep()
        activity.findViewById<View>(R.id.sign_in_password_magic_link_button).performClick()
        activity.findViewById<View>(R.id.sign_in_forgot_password_button).performClick()
        // The two taps send one magic-link request and one reset request. A set is compared
        // because their order is not fixed.
        waitFor { stub.emailsSent.size == 2 }
        assertEquals(setOf("magic_links", "password_resets"), stub.emailsSent.map { it.first }.toSet())
    }

    @Test
    fun signUpCreatesTheAccountAndSignsIn() {
        activity.supportFragmentManager.setFragmentResultListener("AuthGateFragment.authResult", activity) { _, result ->
            authResult = result.getString("AuthGateFragment.authResult")
        }
        activity.show(AuthGateFragment.newInstance(AuthGateFragment.FirstStep.SIGN_UP))
        activity.findViewById<LineEditText>(R.id.email_field).editText.setText("new@example.com")
        activity.findViewById<View>(R.id.email_continue).performClick()
        idle()
        typePassword("fresh-password")
        continueButton.performClick()
        waitFor { authResult != null }

        // Sign-up registers the new e-mail with its password at the stub and then signs in,
        // storing the e-mail and a token.
        assertEquals("fresh-password", stub.signedUp["new@example.com"])
        assertEquals("new@example.com", VHXApplication.preferences.userEmail)
        assertNotNull(VHXApplication.preferences.privateOAuthToken)
    }
}
