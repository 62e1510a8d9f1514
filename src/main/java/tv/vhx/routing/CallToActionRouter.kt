package tv.vhx.routing

import tv.vhx.api.analytics.Screen
import tv.vhx.navigation.NavigationTarget
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.item.action.CallToAction

/**
 * The screen of a call-to-action that leads away from the item; watching and reminders stay with
 * the item's screen.
 */
class CallToActionRouter(val screen: Screen) {
    /**
     * Only Subscribe, Purchase, Authenticate and HowToWatch have a screen. Any other
     * call-to-action throws IllegalArgumentException, so callers must filter them first.
     */
    fun getTargetFor(callToAction: CallToAction): NavigationTarget = when (callToAction) {
        is CallToAction.Subscribe -> NavigationTarget.SubscriptionGate
        is CallToAction.Purchase -> NavigationTarget.TvodGate(callToAction.itemContext, screen)
        is CallToAction.Authenticate -> NavigationTarget.AuthGate(AuthGateFragment.FirstStep.SIGN_IN)
        is CallToAction.HowToWatch -> NavigationTarget.HowToWatch
        else -> throw IllegalArgumentException("${callToAction.javaClass.simpleName} has no screen")
    }
}
