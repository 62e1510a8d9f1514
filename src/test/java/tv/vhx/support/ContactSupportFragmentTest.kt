/*
 * Tests the contact support form under a sw600dp qualifier, where support opens in the tablet
 * activity. openForm taps the contact button and returns the ContactSupportFragment from the
 * container. Tests fill fields and pick an issue from a dialog. They read the send button's alpha
 * as its state: 0.6 while a field is invalid and 1 once all pass. Sends go to the local server,
 * which records each request in supportRequests. Failures and a missing network show as toasts.
 */
package tv.vhx.support

import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import kotlinx.android.synthetic.main.fragment_contact_support.detailsField
import kotlinx.android.synthetic.main.fragment_contact_support.detailsLabel
import kotlinx.android.synthetic.main.fragment_contact_support.emailField
import kotlinx.android.synthetic.main.fragment_contact_support.emailLayout
import kotlinx.android.synthetic.main.fragment_contact_support.issueClickArea
import kotlinx.android.synthetic.main.fragment_contact_support.issueField
import kotlinx.android.synthetic.main.fragment_contact_support.issueLayout
import kotlinx.android.synthetic.main.fragment_contact_support.loadingView
import kotlinx.android.synthetic.main.fragment_contact_support.nameField
import kotlinx.android.synthetic.main.fragment_contact_support.nameLayout
import kotlinx.android.synthetic.main.fragment_contact_support.sendButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.customer.Customer
import tv.vhx.startStubApi

/** A tablet: the form runs in ZendeskTabletActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw600dp")
class ContactSupportFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * At 43 characters this text passes the details check, while its first 29 characters alone do
     * not.
     */
    private val details = "The fourth episode stops after ten minutes."

    /** The form, opened from the help center's contact button. */
    private fun openForm(support: ActivityController<ZendeskActivity> = openSupport()): ContactSupportFragment {
        val activity = support.get()
        // The sw600dp qualifier is what makes the support activity the tablet one.
        assertEquals(ZendeskTabletActivity::class.java, activity.javaClass)
        activity.findViewById<ImageView>(R.id.contact_support_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.findFragmentById(com.usratv.R.id.container) as ContactSupportFragment
    }

    /**
     * Opens the issue dialog and taps the row at [index]. Per the assertions below, row 3 maps to
     * "content_specific" and row 5 to "offline_downloads".
     */
    private fun ContactSupportFragment.pickIssue(index: Int) {
        issueClickArea.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, index, index.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun ContactSupportFragment.fillAnonymously() {
        nameField.setText("Ada")
        emailField.setText("ada@example.com")
        pickIssue(0)
        detailsField.setText(details)
    }

    @Test
    fun signedInUserSendsTheRequestWithItsCategoryAndSiteTag() {
        val stub = startStubApi()
        val email = stub.account["email"].asString
        // A token and customer are stored before the form opens, so it fills in name and email and
        // locks the email field.
        VHXApplication.preferences.privateOAuthToken = OAuthToken("token", "refresh")
        VHXApplication.preferences.customer = Customer("1001", email, "Stub Viewer", null)
        val form = openForm()
        assertEquals("Stub Viewer", form.nameField.text.toString())
        assertEquals(email, form.emailField.text.toString())
        assertFalse(form.emailField.isEnabled)
        // Send stays at 0.6 alpha because no issue has been picked yet.
        assertEquals(0.6f, form.sendButton.alpha)

        form.pickIssue(3)
        // The details are padded with spaces. The request's description is expected to equal the
        // unpadded text.
        form.detailsField.setText("  $details ")
        assertEquals(1f, form.sendButton.alpha)
        form.sendButton.performClick()

        // The activity finishing marks a successful send, followed by the request-sent toast.
        idleUntil { form.requireActivity().isFinishing }
        assertEquals(app.getString(R.string.settings_contact_support_request_sent_text), ShadowToast.getTextOfLatestToast())
        val request = stub.supportRequests.single()
        assertEquals("Stub Viewer", request.getAsJsonObject("requester")["name"].asString)
        assertEquals(email, request.getAsJsonObject("requester")["email"].asString)
        assertEquals("Android app 1.0.0: support request from Stub Viewer", request["subject"].asString)
        assertEquals(details, request["description"].asString)
        // Maps each custom field's id to its value, so the checks below read values by id.
        val fields = request.getAsJsonArray("custom_fields").associate { it.asJsonObject["id"].asLong to it.asJsonObject["value"] }
        assertEquals("content_specific", fields[360016862014L]!!.asString)
        assertEquals("VHX", fields[360016861634L]!!.asString)
        assertEquals(1, fields[360018110293L]!!.asInt)
        assertTrue(fields[360019303873L]!!.asBoolean)
        assertEquals(listOf("site_1"), request.getAsJsonArray("tags").map { it.asString })
        stub.stop()
    }

    @Test
    fun eachInvalidFieldHoldsSendBack() {
        val stub = startStubApi()
        val form = openForm()
        form.nameField.setText("Ada")
        form.emailField.setText("ada@example.com")
        form.detailsField.setText(details)
        // Without an issue the button stays at 0.6, and tapping it shows the issue placeholder as
        // the error.
        assertEquals(0.6f, form.sendButton.alpha)
        form.sendButton.performClick()
        assertEquals(app.getString(R.string.settings_contact_support_issue_field_initial_placeholder), form.issueLayout.error)
        form.pickIssue(0)
        assertNull(form.issueLayout.error)
        assertEquals(1f, form.sendButton.alpha)

        // Each case pairs a field, an invalid value and where its error shows. The details error
        // is shown on its label, not on a layout.
        val mistakes = listOf(
            Triple(form.nameField, "", { form.nameLayout.error }),
            Triple(form.emailField, "ada@example", { form.emailLayout.error }),
            Triple(form.detailsField, details.take(29), { form.detailsLabel.text })
        )
        val errors = listOf(R.string.settings_contact_support_name_field_error, R.string.general_invalid_email_error,
            R.string.settings_contact_support_details_field_error).map { app.getString(it) }
        mistakes.forEachIndexed { index, (field, text, shownError) ->
            val valid = field.text.toString()
            field.setText(text)
            assertEquals(0.6f, form.sendButton.alpha)
            form.sendButton.performClick()
            assertEquals(errors[index], shownError().toString())
            field.setText(valid)
            assertEquals(1f, form.sendButton.alpha)
        }
        // No send may start: loading stays hidden and the server has received nothing.
        assertEquals(View.GONE, form.loadingView.visibility)
        assertTrue(stub.supportRequests.isEmpty())
        stub.stop()
    }

    @Test
    fun aFailedSendShowsTheErrorToastAndTheOfflineOneWithoutNetwork() {
        val stub = startStubApi()
        val form = openForm()
        form.fillAnonymously()
        // Stopping the server before sending makes the request fail. That should show the generic
        // error toast and keep the activity open.
        stub.stop()

        form.sendButton.performClick()
        assertEquals(View.VISIBLE, form.loadingView.visibility)
        idleUntil { form.loadingView.visibility == View.GONE }
        assertEquals(app.getString(R.string.item_details_generic_title_error), ShadowToast.getTextOfLatestToast())
        assertFalse(form.requireActivity().isFinishing)

        // With no active network, the connection toast is expected instead.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        form.sendButton.performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.general_errors_generic_check_connection_error) }

        // Left before the failure arrives, the form still tells of it.
        form.sendButton.performClick()
        // Clearing toasts before removing the form means any toast seen afterwards must come from
        // the pending failed request.
        ShadowToast.reset()
        form.parentFragmentManager.beginTransaction().remove(form).commitNow()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
    }

    @Test
    fun theFieldsSurviveRecreation() {
        val stub = startStubApi()
        val support = openSupport()
        openForm(support).apply {
            fillAnonymously()
            pickIssue(5)
        }

        // The form is recreated with the same controller. Issue row 5 replaced row 0 from
        // fillAnonymously, so the restored issue text and tag are those of "offline_downloads".
        support.recreate()
        val form = support.get().supportFragmentManager.findFragmentById(com.usratv.R.id.container) as ContactSupportFragment
        assertEquals("Ada", form.nameField.text.toString())
        assertEquals("ada@example.com", form.emailField.text.toString())
        assertEquals(app.getString(R.string.settings_contact_support_offline_downloads_text), form.issueField.text.toString())
        assertEquals("offline_downloads", form.issueField.tag)
        assertEquals(details, form.detailsField.text.toString())
        // Alpha 1 shows the form's validity was also restored with its fields.
        assertEquals(1f, form.sendButton.alpha)
        stub.stop()
    }
}
