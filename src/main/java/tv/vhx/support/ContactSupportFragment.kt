/*
 * Runs a contact-support form that collects a name, email, issue category and details, then files
 * a Zendesk support request. Logged-in users get their name and email prefilled, and the email
 * field is locked. While the fragment is resumed, text-change streams run each field's validator
 * as the user types. A combined stream dims or restores the send button from a silent check of the
 * whole form. Tapping send re-checks with errors shown, then builds a CreateRequest with custom
 * fields and tags. A success closes the hosting activity; a failure hides the loading view and
 * shows a toast.
 */
package tv.vhx.support

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputLayout
import com.jakewharton.rxbinding2.widget.RxTextView
import com.jakewharton.rxbinding2.widget.TextViewAfterTextChangeEvent
import com.zendesk.service.ErrorResponse
import com.zendesk.service.ZendeskCallback
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Function4
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.android.synthetic.main.fragment_contact_support.*
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.dialog.showIssuesPicker
import tv.vhx.util.Branded
import tv.vhx.util.download.ConnectivityHelper
import tv.vhx.util.ui.theme.ThemeManager
import zendesk.support.CreateRequest
import zendesk.support.CustomField
import zendesk.support.Request
import zendesk.support.Support

class ContactSupportFragment : Fragment() {

    /**
     * The order is significant: a picker index selects both the label here and the category value
     * at the same position in issueValues, so the two arrays must stay aligned.
     */
    private val issues by lazy {
        arrayOf(
            getString(R.string.settings_contact_support_playback_issue_text),
            getString(R.string.settings_contact_support_account_issue_text),
            getString(R.string.settings_contact_support_subscription_management_text),
            getString(R.string.settings_contact_support_content_specific_text),
            getString(R.string.settings_contact_support_payment_issues_text),
            getString(R.string.settings_contact_support_offline_downloads_text),
            getString(R.string.settings_contact_support_subtitles_text),
            getString(R.string.settings_contact_support_data_request_text),
            getString(R.string.settings_contact_support_other_text)
        )
    }

    // Issue category values sent to Zendesk
    private val issueValues by lazy {
        // Indexed by the picker index from issues, so it needs at least as many entries as issues.
        resources.getStringArray(R.array.vimeo_zendesk_issue_category_values)
    }

    /**
     * Holds the subscriptions made in onResume. It is cleared in onPause, so it is refilled on
     * each resume.
     */
    private val disposables = CompositeDisposable()

    // ----------------------------------------------
    // region Fragment Lifecycle
    // ----------------------------------------------

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_contact_support, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Prefill name/email fields (email disabled) if we have that info
        if (VHXApplication.preferences.isLoggedIn) {
            nameField.setText(VHXApplication.preferences.userName)
            emailField.setText(VHXApplication.preferences.userEmail)
            emailField.isEnabled = false
            emailField.setTextColor(
                ThemeManager.getAttributeColor(emailField.context, R.attr.secondaryTextColor)
            )
        }

        toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }

        // The tag is set before the text because setText fires the afterTextChange stream, and
        // validateIssue checks the tag. With the opposite order, that check would see the previous
        // category value.
        issueClickArea.setOnClickListener {
            showIssuesPicker(
                issues,
                { index ->
                    issueField.tag = issueValues[index]
                    issueField.setText(issues[index])
                },
                {
                    // The picker's second callback re-runs issue validation with errors shown, so
                    // the layout error matches the current selection.
                    validateIssue()
                }
            )
        }

        sendButton.setTextColor(ThemeManager.getTextColor(Branded.focusColor))
        // Because validateFields short-circuits, only the first invalid field gets its error and
        // focus on each tap.
        sendButton.setOnClickListener {
            // Only send if validation passes
            if (validateFields()) {
                sendRequest()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Analytics.
        AnalyticsClient.sendScreenEvent(Screen.CONTACT_FORM)

        // Validate each field as the user types.
        val nameObservable = RxTextView.afterTextChangeEvents(nameField)
        // afterTextChangeEvents emits the current text on subscribe; skipping it keeps error
        // messages from appearing on every resume before the user edits.
        disposables.add(nameObservable
            .skipInitialValue()
            .subscribe(
                { validateName() },
                {}))

        val emailObservable = RxTextView.afterTextChangeEvents(emailField)
        disposables.add(emailObservable
            .skipInitialValue()
            .subscribe(
                { validateEmail() },
                {}))

        val issueObservable = RxTextView.afterTextChangeEvents(issueField)
        disposables.add(issueObservable
            .skipInitialValue()
            .subscribe(
                { validateIssue() },
                {}))

        // Validate details only once the user has typed non-blank text.
        val detailsObservable = RxTextView.afterTextChangeEvents(detailsField)
        // Blank details never trigger the error display here. A form with empty details is still
        // caught by the silent check and by the send tap.
        disposables.add(detailsObservable
            .skipInitialValue()
            .filter { event -> event.editable()?.isNotBlank() ?: false }
            .subscribe(
                { validateDetails() },
                {}))

        // These are the unskipped sources, so each emits its current text on subscribe.
        // combineLatest therefore produces a first value on resume, and then one after every
        // change to any field.
        val formFieldsValidator = Observable.combineLatest(
            nameObservable,
            emailObservable,
            issueObservable,
            detailsObservable,
            Function4<TextViewAfterTextChangeEvent, TextViewAfterTextChangeEvent, TextViewAfterTextChangeEvent, TextViewAfterTextChangeEvent, Boolean> { _, _, _, _ ->
                // Re-validate the whole form silently whenever any field changes
                validateFields(false)
            })

        formFieldsValidator
            .subscribeBy(
                onError = {},
                onNext = { formValid ->
                    sendButton.alpha = if (formValid) 1f else 0.6f
                }
            )
            .addTo(disposables)
    }

    /**
     * This runs before onResume, so no change listeners are active yet. The tag is restored before
     * the text, the same order the picker uses.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        // Restore data when necessary
        if (savedInstanceState != null) {
            nameField.setText(savedInstanceState.getString(KEY_NAME))
            emailField.setText(savedInstanceState.getString(KEY_EMAIL))
            if (savedInstanceState.containsKey(KEY_ISSUE_VALUE)) {
                issueField.tag = savedInstanceState.getString(KEY_ISSUE_VALUE)
            }
            issueField.setText(savedInstanceState.getString(KEY_ISSUE))
            detailsField.setText(savedInstanceState.getString(KEY_DETAILS))
        }
    }

    /**
     * The category tag is saved only when set, which is why the restore step checks containsKey
     * before reading it.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString(KEY_NAME, nameField.text.toString())
        outState.putString(KEY_EMAIL, emailField.text.toString())
        outState.putString(KEY_ISSUE, issueField.text.toString())
        issueField?.tag?.let { tag ->
            outState.putString(KEY_ISSUE_VALUE, tag.toString())
        }
        outState.putString(KEY_DETAILS, detailsField.text.toString())
    }

    override fun onPause() {
        super.onPause()
        // clear(), unlike dispose(), leaves the container usable. onResume adds new subscriptions
        // each time the fragment returns to the foreground, so they end at each pause.
        disposables.clear()
    }

    // endregion

    private fun sendRequest() {

        val name = nameField.text.toString()
        val email = emailField.text.toString()

        // The Zendesk identity is taken from the current form values before the request is built,
        // so the request is filed under the name and email typed here.
        ZendeskActivity.ZendeskIdentity(name, email).setOnZendesk()

        // Use issue value as category value
        val issueValue = issueField?.tag?.toString()
        // Either call in the chain may yield null. In that case no request is created, and the
        // elvis return below exits before the loading view is shown.
        val requestProvider = Support.INSTANCE.provider()?.requestProvider()

        val createRequest = CreateRequest().apply {
            // Requests from the QA server get a subject prefix that marks them as tests.
            var testPrefix = ""
            if (VHXApplication.isUsingQaServer) {
                testPrefix = "[TEST] "
            }

            val subjectFormat = getString(R.string.settings_contact_support_subject_text)
            // The subject resource is a format string; its placeholders are filled in order with
            // the platform name, the app version and the user's name.
            this.subject = testPrefix + subjectFormat.format(PLATFORM_NAME, Branded.ottVersion, name)
            this.description = detailsField.text.toString().trim()
            // Falls back to Branded.appName when the appName resource resolves to an empty string.
            val brandName = getString(R.string.appName).takeIf { it.isNotEmpty() } ?: Branded.appName
            // capitalize only uppercases the first character; for example, manufacturer "abc" with
            // model "M1" gives "Abc M1".
            val deviceModel = Build.MANUFACTURER.capitalize() + " " + Build.MODEL
            val osVersion = "Android " + Build.VERSION.RELEASE
            // Each entry pairs a numeric field ID with a value. The login flag is passed as a
            // Boolean and the rest as strings; issueValue is the tag chosen in the picker.
            this.customFields = listOf(
                CustomField(360016862014L, issueValue),
                CustomField(360016861634L, brandName),
                CustomField(360018110293L, Branded.siteId),
                CustomField(360017104353L, "customer_android_app"),
                CustomField(360019303873L, VHXApplication.preferences.isLoggedIn),
                CustomField(360021407693L, Branded.ottVersion),
                CustomField(360021407994L, deviceModel),
                CustomField(360021408014L, osVersion)
            )
            // A single tag keyed by site ID, e.g. site ID 42 gives "site_42".
            this.tags = listOf("site_" + Branded.siteId)
        }
        // createRequest returns Unit, so the elvis return fires only when requestProvider is null.
        requestProvider?.createRequest(createRequest,
            object : ZendeskCallback<Request>() {
                override fun onSuccess(request: Request?) {
                    // Finishes the whole hosting activity rather than popping this fragment, and
                    // skips that and the toast if the activity is already finishing or gone.
                    activity?.takeIf { !it.isFinishing }?.apply {
                        finish()
                        VHXApplication.showToast(R.string.settings_contact_support_request_sent_text)
                    }
                }

                override fun onError(error: ErrorResponse?) {
                    // The callback can arrive after the user has left the screen and its view.
                    if (view != null) loadingView.visibility = View.GONE
                    // The toast depends on connectivity: a generic error when the network is
                    // reachable, otherwise a check-your-connection message.
                    if (ConnectivityHelper.hasNetworkAccess) {
                        VHXApplication.showToast(R.string.item_details_generic_title_error)
                    } else {
                        VHXApplication.showToast(R.string.general_errors_generic_check_connection_error)
                    }
                }
            }) ?: return

        // Shown only after the request is handed off. Only the error path hides it again; on
        // success the activity closes.
        loadingView.visibility = View.VISIBLE
    }

    // ----------------------------------------------
    // region Validation
    // ----------------------------------------------

    private fun validateName(showError: Boolean = true) =
        validateField(nameLayout, { !nameField.text.isNullOrBlank() }, showError, R.string.settings_contact_support_name_field_error, true)

    /**
     * showKeyBoard is true, so a failed check with errors shown moves focus to the email field and
     * asks for the soft keyboard.
     */
    private fun validateEmail(showError: Boolean = true) =
        validateField(emailLayout, { text -> EmailValidator.invoke(text) }, showError, R.string.general_invalid_email_error, true)

    /**
     * Both checks must pass: the text must be one of the display labels and the tag one of the
     * category values. Keyboard focus is off because this field is filled from the picker, not by
     * typing.
     */
    private fun validateIssue(showError: Boolean = true) =
        validateField(issueLayout, { text -> issues.contains(text) && issueValues.contains(issueField?.tag) }, showError, R.string.settings_contact_support_issue_field_initial_placeholder, false)

    /**
     * Details use a separate label for the error instead of TextInputLayout.error. The label's
     * color and text are swapped between the error and normal states.
     */
    private fun validateDetails(showError: Boolean = true): Boolean {
        val valid = detailsField.text.length >= DETAILS_MIN_LENGTH

        if (showError) {
            if (!valid) {
                // Skips the error display when the fragment has no context, but still returns the
                // validity.
                val context = context
                if (context != null) {
                    detailsLabel.setTextColor(ContextCompat.getColor(detailsLabel.context, R.color.error_color))
                    detailsLabel.setText(R.string.settings_contact_support_details_field_error)

                    if (!detailsField.hasFocus()) {
                        detailsField.requestFocus()
                        // Asks for the soft keyboard only when focus had to be moved to the
                        // details field.
                        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                        imm?.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
                    }
                }
            } else {
                detailsLabel.setTextColor(ThemeManager.getAttributeColor(detailsLabel.context, R.attr.secondaryTextColor))
                detailsLabel.setText(R.string.settings_contact_support_details_field_text)
            }
        }
        return valid
    }

    /**
     * The && chain stops at the first failing check, so later fields are neither validated nor
     * given errors or focus.
     */
    private fun validateFields(showError: Boolean = true) =
        validateName(showError) &&
                validateEmail(showError) &&
                validateIssue(showError) &&
                validateDetails(showError)

    /**
     * Validates the text of [layout] with [validator]. When [showError] is set, shows or clears
     * the layout's error and, if [showKeyBoard] is set, focuses the invalid field.
     */
    private fun validateField(layout: TextInputLayout, validator: (String) -> Boolean, showError: Boolean, errorResourceId: Int, showKeyBoard: Boolean): Boolean {
        // The validator receives the layout's edit text as a String, which is the form value each
        // check tests.
        val valid = validator(layout.editText?.text.toString())

        if (showError) {
            layout.error = when {
                valid -> null
                else -> {
                    // Focus and the keyboard request happen only for fields that allow it and are
                    // not already focused, so typing in a focused field does not toggle the
                    // keyboard again.
                    if (layout.editText != null && !layout.editText!!.hasFocus() && showKeyBoard) {
                        layout.editText!!.requestFocus()
                        val imm = layout.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager?
                        imm?.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
                    }
                    // The returned string becomes the layout's error; the valid branch sets null,
                    // which clears any earlier error.
                    getString(errorResourceId)
                }
            }
        }

        return valid
    }

    // endregion

    companion object {

        private const val PLATFORM_NAME = "Android"
        /**
         * The untrimmed length is compared, e.g. 29 characters fail and 30 pass.
         */
        private const val DETAILS_MIN_LENGTH = 30
        /**
         * Bundle keys used by onSaveInstanceState and onViewStateRestored to carry the form across
         * recreation.
         */
        private const val KEY_DETAILS = "key_details"
        private const val KEY_ISSUE = "key_issue"
        private const val KEY_ISSUE_VALUE = "key_issue_value"
        private const val KEY_NAME = "key_name"
        private const val KEY_EMAIL = "key_email"
    }
}
