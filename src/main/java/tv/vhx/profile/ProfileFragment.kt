/*
 * Shows the Profile options as plain text rows in a vertical LinearLayout built in code. The rows
 * are rebuilt whenever the view is created, the fragment is shown again, or the authentication
 * state changes. Each rebuild clears the rows and reads the sign-in state afresh, so the rows
 * match the state at that moment.
 */
package tv.vhx.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.stackTag
import tv.vhx.settings.AppSettingsFragment
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.util.AuthenticationObserver

/**
 * The Profile tab: who is signed in, the app settings, help and support, and sign in or sign out.
 */
class ProfileFragment : BaseFragment(), AuthenticationObserver {

    /**
     * Set only between onCreateView and onDestroyView, so showOptions does nothing when a callback
     * arrives without a view.
     */
    private var list: LinearLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        LinearLayout(inflater.context).apply {
            id = R.id.profile_options
            orientation = LinearLayout.VERTICAL
            list = this
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) = showOptions()

    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) showOptions()
    }

    override fun onAuthenticateStateChanged(isAuthenticated: Boolean) = showOptions()

    override fun onDestroyView() {
        // Cleared so the fragment keeps no reference to the destroyed view hierarchy.
        list = null
        super.onDestroyView()
    }

    private fun showOptions() {
        val list = list ?: return
        list.removeAllViews()
        val preferences = VHXApplication.preferences
        if (preferences.isLoggedIn) {
            // The email row has no click action, and a null email is shown blank in the message.
            list.addView(option(getString(R.string.profile_signed_in_as, preferences.userEmail.orEmpty()), null))
        }
        list.addView(option(getString(R.string.profile_app_settings)) { homeActivity?.navigateToFragment(AppSettingsFragment()) })
        list.addView(option(getString(R.string.profile_help)) { VHXApplication.openZendeskActivityOrEmail(requireContext()) })
        if (preferences.isLoggedIn) {
            list.addView(option(getString(R.string.profile_sign_out)) { homeActivity?.signOut() })
        } else {
            list.addView(option(getString(R.string.profile_sign_in)) {
                AuthGateFragment.newInstance(AuthGateFragment.FirstStep.SIGN_IN).let { homeActivity?.navigateToFragment(it, it.stackTag) }
            })
        }
    }

    private fun option(text: String, onClick: (() -> Unit)?) = TextView(requireContext()).apply {
        this.text = text
        textSize = 18f
        val padding = resources.getDimensionPixelSize(R.dimen.browse_item_padding) * 2
        setPadding(padding, padding, padding, padding)
        // Rows without an action get no click listener at all.
        onClick?.let { action -> setOnClickListener { action() } }
    }
}
