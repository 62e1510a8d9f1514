package tv.vhx.ui.access

import android.app.Activity
import android.content.Intent
import tv.vhx.VHXApplication

/**
 * Single sign-on sign-out: this brand names no identity provider, so there is no provider's
 * sign-out screen to open, and HomeActivity signs out directly.
 */
object SsoManager {
    const val SIGN_OUT_REQUEST_CODE = 550

    @Suppress("UNUSED_PARAMETER")
    fun signOutIntent(activity: Activity): Intent? = null

    fun onActivityResult(requestCode: Int, onSignedOut: () -> Unit) {
        // Answers only its own request code, and only while single sign-on is enabled.
        if (requestCode == SIGN_OUT_REQUEST_CODE && VHXApplication.preferences.ssoEnabled) onSignedOut()
    }
}
