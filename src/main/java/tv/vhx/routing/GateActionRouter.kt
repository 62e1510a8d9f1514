package tv.vhx.routing

import tv.vhx.api.analytics.Screen
import tv.vhx.controllers.access.GateAction
import tv.vhx.navigation.NavigationTarget
import tv.vhx.ui.access.AuthGateFragment

/**
 * The gate screen of a gate action, from the screen that asked for it.
 */
class GateActionRouter(val screen: Screen) {
    /**
     * No else branch, so a new GateAction must be routed here.
     */
    fun getTargetFor(gateAction: GateAction): NavigationTarget = when (gateAction) {
        // Registering opens the gate at sign-up, not sign-in.
        GateAction.Register -> NavigationTarget.AuthGate(AuthGateFragment.FirstStep.SIGN_UP)
        GateAction.Subscribe -> NavigationTarget.SubscriptionGate
        is GateAction.Purchase -> NavigationTarget.TvodGate(gateAction.itemContext, screen)
    }
}
