package tv.vhx.permission

import tv.vhx.VHXApplication

/**
 * Whether the signed-in user's subscription opens the catalogue, as the permissions update last
 * said.
 */
object PermissionManager {
    @Volatile
    var hasActiveSubscription = false

    /**
     * False while signed out, whatever the last update said.
     */
    fun hasPermission(): Boolean = VHXApplication.preferences.isLoggedIn && hasActiveSubscription
}
