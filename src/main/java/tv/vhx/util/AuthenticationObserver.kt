package tv.vhx.util

/**
 * Told when the user signs in or out.
 */
interface AuthenticationObserver {
    /**
     * isAuthenticated is the new state: true after signing in, false after signing out.
     */
    fun onAuthenticateStateChanged(isAuthenticated: Boolean)
}
