/*
 * Runs the password step of sign-in. The continue button is enabled only while the field's text
 * passes Password.isValidPassword. All three buttons route to onButtonPressed. For continue, the
 * stored subscription email and the entered password first go through the server-switch check. If
 * that passes, the password is authenticated through the AuthViewModel, and the outcome becomes a
 * step event, a network error or the recovery dialog. Each subscription is added to
 * compositeDisposable.
 */
package tv.vhx.ui.subscription.stepviews.signin

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.viewModels
import io.reactivex.rxkotlin.addTo
import retrofit2.HttpException
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.Obfuscator
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.authentication.AuthenticationResponse
import tv.vhx.api.models.subscription.Password
import tv.vhx.dialog.showPasswordRecoveryDialog
import tv.vhx.ui.access.AuthViewModel
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.ui.subscription.utils.LineEditText
import tv.vhx.ui.subscription.utils.dismissKeyboardOnTouchFor
import tv.vhx.util.SwitchApiBaseUrl
import tv.vhx.util.onClick

class SignInPasswordStepFragment : StepFragment() {

    /**
     * The owner is the parent fragment, so this AuthViewModel instance belongs to the parent
     * rather than to this step.
     */
    private val viewModel: AuthViewModel by viewModels({ requireParentFragment() })

    private var passwordField: LineEditText? = null
    private var forgotPasswordButton: TextView? = null
    private var magicLinkButton: View? = null
    /**
     * onButtonPressed matches the pressed view against these fields, so a click only has an effect
     * after createContentView has assigned them.
     */
    internal var continueButton: View? = null

    override fun getScreen(): Screen =
        Screen.LOGIN

    override fun createContentView(container: ViewGroup?) {
        View.inflate(context, R.layout.subscription_sign_in_password_layout, container)
        forgotPasswordButton = findViewById(R.id.sign_in_forgot_password_button)
        continueButton = findViewById(R.id.sign_in_password_continue)
        magicLinkButton = findViewById(R.id.sign_in_password_magic_link_button)
        passwordField = findViewById(R.id.sign_in_password_field)
        passwordField?.let { field ->
            contentContainerView?.let { container ->
                dismissKeyboardOnTouchFor(container, listOf(field.editText))
            }
            // Validation runs only when validate() is called. Each run also refreshes the continue
            // button.
            field.validateWhileEditing = false
            field.setTextValidator { text ->
                updateContinueButtonState()
                Password.isValidPassword(text)
            }
            field.onTextChangedAction = {
                updateContinueButtonState()
            }
            // The keyboard's done action acts like tapping continue, but only if validate() passes
            // first.
            field.onEditingDoneAction = { _, _ ->
                if (field.validate()) {
                    continueButton?.let { onButtonPressed(it) }
                }
            }
            field.errorMessage = null
        }
        forgotPasswordButton?.onClick { onButtonPressed(it) }
        continueButton?.onClick { onButtonPressed(it) }
        magicLinkButton?.onClick { onButtonPressed(it) }
        setTitle(R.string.subscription_sign_in_title_text)
        // Brings the button in line with whatever text the field holds when the view is built.
        updateContinueButtonState()
    }

    private fun updateContinueButtonState() {
        continueButton?.isEnabled = Password.isValidPassword(passwordField?.text)
    }

    internal fun onButtonPressed(view: View) {
        when (view) {
            continueButton -> {
                val pw = passwordField?.text
                // safeEmail is null when no email is stored or when the server-switch check
                // returns false. In either case the press ends here without authenticating.
                val safeEmail = VHXApplication.preferences.subscriptionEmail?.let { subscriptionEmail ->
                    if(isNotForChangingServer(pw, this, subscriptionEmail)) {
                        subscriptionEmail
                    } else {
                        null
                    }
                }

                if(safeEmail != null) {
                    // Text that fails validation, or a null text, skips the request and opens the
                    // recovery dialog instead.
                    if (passwordField?.validate() == true && pw != null) {
                        showLoading()
                        // On failure, result is null and error is set, so failures fall through to
                        // the else branch.
                        viewModel.authenticate(pw).subscribe { result, error ->
                            when (result) {
                                is AuthenticationResponse.Result.Authenticated -> sendStepEvent("AuthGateFragment.oauthTokenReceived")
                                is AuthenticationResponse.Result.MagicLink -> sendStepEvent("AuthGateFragment.magicLinkRequested")
                                else -> {
                                    // hideLoading is posted through VHXApplication.uiHandler
                                    // rather than called directly from the callback.
                                    VHXApplication.uiHandler.post {
                                        hideLoading()
                                    }
                                    // Only a refused password (a 4xx answer) offers recovery;
                                    // another failure is a network or server error.
                                    if (error !is HttpException || error.code() >= 500) showNetworkError()
                                    else showPasswordRecoveryDialog(this) {
                                        sendStepEvent("AuthGateFragment.forgotPassword")
                                    }
                                }
                            }
                        }.addTo(compositeDisposable)
                    } else {
                        showPasswordRecoveryDialog(this) {
                            sendStepEvent("AuthGateFragment.forgotPassword")
                        }
                    }
                }
            }
            magicLinkButton -> {
                sendStepEvent("AuthGateFragment.magicLinkRequested")
            }
            forgotPasswordButton -> {
                sendStepEvent("AuthGateFragment.forgotPassword")
            }
        }
    }

    companion object {
        private const val ENCRYPTED_PASSWORD = "qC+Y87S+iJ+xWtiai2CoWg=="

        // False when the entered password is the server-switch code and the email switches the API base URL.
        private fun isNotForChangingServer(pw: String?, fragment: SignInPasswordStepFragment, subscriptionEmail: String): Boolean =
            pw != Obfuscator.strDecrypt(ENCRYPTED_PASSWORD) || !SwitchApiBaseUrl.check(subscriptionEmail) {
                // If the fragment is detached, activity is null and nothing is recreated.
                fragment.activity?.recreate()
            }
    }
}
