/*
 * Runs sign-in or sign-up inside a gate. Its steps report through step events on the child
 * fragment manager. An entered email leads to the password step, and a received token leads to
 * fetching the user, storing it and refreshing permissions. Magic-link or password-reset requests
 * send the stored email. When done, with no receipt left to send, it posts an auth result to the
 * parent fragment manager and pops its own gate stack; the roadblock and subscription gates listen
 * for that result.
 */
package tv.vhx.ui.access

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import androidx.fragment.app.viewModels
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.home.HomeActivity
import tv.vhx.ui.subscription.stepviews.signin.EmailStepFragment
import tv.vhx.ui.subscription.stepviews.signin.SignInPasswordStepFragment
import tv.vhx.util.ToastHelper

/**
 * Signs the user in or up: the email step, then the password step. Once signed in, the user and
 * the permissions are fetched, an unsent receipt is associated, and the result is posted to the
 * fragment manager the gate is in.
 */
class AuthGateFragment : GateFragment() {

    enum class FirstStep { ACCOUNT_SETUP, SIGN_UP, SIGN_IN, RESUME_ASSOCIATION }

    private val viewModel: AuthViewModel by viewModels()

    /**
     * SIGN_IN when the argument is missing; any other unknown name makes valueOf throw.
     */
    private val firstStep: FirstStep
        get() = FirstStep.valueOf(requireArguments().getString(FIRST_STEP_KEY, FirstStep.SIGN_IN.name))

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model signs up for SIGN_UP and ACCOUNT_SETUP, and signs in otherwise.
        viewModel.isSignUp = firstStep == FirstStep.SIGN_UP || firstStep == FirstStep.ACCOUNT_SETUP
        childFragmentManager.setFragmentResultListener("GateFragment.stepEvent", viewLifecycleOwner) { _, result ->
            when (result.getString("GateFragment.stepEvent")) {
                EMAIL_ENTERED -> navigateTo(SignInPasswordStepFragment())
                "AuthGateFragment.oauthTokenReceived" -> onSignedIn()
                "AuthGateFragment.magicLinkRequested" ->
                    emailRequest(R.string.sign_in_magic_link_sent_message) { RestClient.getApiServicesV2().requestMagicLink(it) }
                "AuthGateFragment.forgotPassword" ->
                    emailRequest(R.string.sign_in_password_reset_sent_message) { RestClient.getApiServicesV2().requestPasswordReset(it) }
                "GateFragment.receiptAssociated", "GateFragment.allSet" -> finish()
                "GateFragment.associationError" -> setVisibleNavButtons(null, NavButton.FINISH_LATER)
            }
        }
        // Only on a fresh start, because after recreation the child back stack already holds the
        // steps.
        if (savedInstanceState == null) openFirstStep { }
    }

    override fun openFirstStep(onOpened: () -> Unit) {
        // Resuming goes to the base gate's receipt step only for a signed-in user; anyone else
        // starts at the email step.
        if (firstStep == FirstStep.RESUME_ASSOCIATION && VHXApplication.preferences.isLoggedIn) super.openFirstStep(onOpened)
        else navigateTo(EmailStepFragment()).also { onOpened() }
    }

    /**
     * The user is stored before permissions are refreshed, and the activity is told only after
     * both succeed. An unsent receipt is then associated before the gate finishes.
     */
    private fun onSignedIn() {
        RestClient.getApiServicesV2().user().subscribeOn(Schedulers.io())
            .flatMap { customer ->
                VHXApplication.preferences.customer = customer
                VHXApplication.preferences.updatePreferenceValues()
                AccessApiClient.updateUserPermissions()
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { ToastHelper.showToast(context, R.string.general_errors_connection_issue_message_error) },
                onSuccess = {
                    (activity as? HomeActivity)?.onSignInCompleted()
                    if (VHXApplication.preferences.unsentReceiptData != null) navigateTo(ReceiptAssociationStepFragment())
                    else finish()
                }
            ).addTo(compositeDisposable)
    }

    /**
     * Sends the stored subscription email. Each outcome only shows a toast, and the gate stays on
     * its step.
     */
    private fun emailRequest(sentMessage: Int, request: (Map<String, String>) -> Completable) {
        request(mapOf("email" to VHXApplication.preferences.subscriptionEmail.orEmpty()))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { ToastHelper.showToast(context, R.string.general_errors_connection_issue_message_error) },
                onComplete = { ToastHelper.showToast(context, sentMessage) }
            ).addTo(compositeDisposable)
    }

    /**
     * Posts to the parent fragment manager, where the gate that opened this one listens. Then pops
     * this gate and everything stacked after it.
     */
    private fun finish() {
        setFragmentResult("AuthGateFragment.authResult", bundleOf("AuthGateFragment.authResult" to "GateFragment.allSet"))
        closeGateStack()
    }

    companion object {
        private const val FIRST_STEP_KEY = "AuthGateFragment.firstStep"
        private const val FOR_FREE_TIER_KEY = "AuthGateFragment.forFreeTier"
        const val EMAIL_ENTERED = "AuthGateFragment.emailEntered"

        fun newInstance(firstStep: FirstStep, forFreeTier: Boolean = false) = AuthGateFragment().apply {
            arguments = bundleOf(FIRST_STEP_KEY to firstStep.name, FOR_FREE_TIER_KEY to forFreeTier)
        }
    }
}
