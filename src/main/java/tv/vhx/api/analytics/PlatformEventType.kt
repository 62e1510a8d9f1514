/*
 * Names each platform event for the wire and, for each sign-in state, the screen it reports when
 * that screen is fixed.
 */
package tv.vhx.api.analytics

/**
 * A platform event, with the screen it is always sent from, signed in or out, where it has one.
 */
enum class PlatformEventType(val value: String, private val signedInScreen: Screen?, private val signedOutScreen: Screen?) {
    SCREEN("screen", null, null),
    INSTALL("install", null, null),
    SEARCH("search", null, null),
    SEARCH_ITEM_SELECTED("search_item_selected", Screen.SEARCH, Screen.SEARCH),
    ACCOUNT_CREATED("account_created", Screen.ACCOUNT_CREATION, Screen.ACCOUNT_CREATION),
    REGISTRATION_COMPLETED("registration_completed", Screen.ACCOUNT_CREATION, Screen.ACCOUNT_CREATION),
    /**
     * Has a fixed screen only when signed out.
     */
    COMMUNICATIONS_CONFIRMATION_VIEW("communications_confirmation_view", null, Screen.ACCOUNT_CREATION),
    SUBSCRIBE_TAPPED("subscribe_tapped", null, null),
    PURCHASE_SELECTED("purchase_selected", null, null),
    PURCHASE_STARTED("purchase_started", null, null),
    PURCHASE_COMPLETED("purchase_completed", null, null);

    /**
     * Picks by sign-in state: COMMUNICATIONS_CONFIRMATION_VIEW gives null for true and
     * ACCOUNT_CREATION for false; null means no fixed screen.
     */
    fun fixedScreen(isLoggedIn: Boolean): Screen? = if (isLoggedIn) signedInScreen else signedOutScreen
}
