package tv.vhx.controllers.access

import tv.vhx.ui.item.ItemContext

/**
 * Whether the viewer may go on, and if not, what it takes.
 */
sealed class AccessResult {
    object Granted : AccessResult()

    /**
     * Sealed, so a when over AccessDenied covers exactly registration and purchase.
     */
    sealed class AccessDenied : AccessResult() {
        object RequiresRegistration : AccessDenied()
        /**
         * Carries the item so a purchase gate can be built for it.
         */
        class RequiresPurchase(val itemContext: ItemContext<*>) : AccessDenied()
    }
}
