/*
 * The auth gate's email step pre-fills the field with the stored subscription email and checks it
 * against Android's email pattern. On a valid continue, it stores the trimmed email and sends
 * EMAIL_ENTERED. The view model is shared with the parent fragment; its sign-up flag picks both
 * the title and the analytics screen.
 */
package tv.vhx.ui.subscription.stepviews.signin

import android.util.Patterns
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.AuthViewModel
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.ui.subscription.utils.LineEditText
import tv.vhx.util.onClick

/**
 * The auth gate's first step: the email to sign in or sign up with.
 */
class EmailStepFragment : StepFragment() {

    /**
     * Scoped to the parent fragment; requireParentFragment throws when the step has no parent
     * fragment.
     */
    private val viewModel: AuthViewModel by viewModels({ requireParentFragment() })

    override fun getScreen(): Screen = if (viewModel.isSignUp) Screen.ACCOUNT_CREATION else Screen.LOGIN

    override fun createContentView(container: ViewGroup?) {
        View.inflate(context, R.layout.subscription_email_layout, container)
        // If the layout lacks either view, the step returns early, with no listeners and no title.
        val emailField = findViewById<LineEditText>(R.id.email_field) ?: return
        val continueButton = findViewById<View>(R.id.email_continue) ?: return
        emailField.setTextValidator { !it.isNullOrBlank() && Patterns.EMAIL_ADDRESS.matcher(it).matches() }
        emailField.editText.setText(VHXApplication.preferences.subscriptionEmail)
        // Setting the pre-filled text already ran validation while editing, which would flag an
        // empty or invalid stored email. This clears that error.
        emailField.errorMessage = null
        continueButton.onClick {
            if (emailField.validate()) {
                VHXApplication.preferences.subscriptionEmail = emailField.text?.trim()
                sendStepEvent(AuthGateFragment.EMAIL_ENTERED)
            }
        }
        setTitle(if (viewModel.isSignUp) R.string.subscription_sign_up_title_text else R.string.subscription_sign_in_title_text)
    }
}
