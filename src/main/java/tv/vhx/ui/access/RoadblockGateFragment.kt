/*
 * Offers sign-up or sign-in as two buttons, each opening the auth gate at that step over this
 * gate. Once the auth gate posts its result, this gate closes.
 */
package tv.vhx.ui.access

import android.os.Bundle
import android.view.View
import tv.vhx.R
import tv.vhx.ui.subscription.stepviews.ActionsStepFragment

/**
 * The welcome gate: sign up or sign in before going on; it closes once the user is signed in.
 */
class RoadblockGateFragment : GateFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        childFragmentManager.setFragmentResultListener("GateFragment.stepEvent", viewLifecycleOwner) { _, result ->
            when (result.getString("GateFragment.stepEvent")) {
                "GateFragment.signUpRequested" -> navigateToAuthGate(AuthGateFragment.FirstStep.SIGN_UP)
                "GateFragment.signInRequested" -> navigateToAuthGate(AuthGateFragment.FirstStep.SIGN_IN)
            }
        }
        // Popping this gate's stack inclusively also removes the auth gate, which was added after
        // it.
        parentFragmentManager.setFragmentResultListener("AuthGateFragment.authResult", viewLifecycleOwner) { _, _ -> closeGateStack() }
        // Only on a fresh start, since a restored child back stack already holds the step.
        if (savedInstanceState == null) openFirstStep { }
    }

    /**
     * Unlike the base gate, no unsent receipt is checked here.
     */
    override fun openFirstStep(onOpened: () -> Unit) {
        navigateTo(
            ActionsStepFragment.newInstance(
                getString(R.string.welcome_title_text), getString(R.string.welcome_description_text),
                getString(R.string.welcome_sign_up_button) to "GateFragment.signUpRequested",
                getString(R.string.subscription_sign_in_title_text) to "GateFragment.signInRequested"
            )
        )
        onOpened()
    }
}
