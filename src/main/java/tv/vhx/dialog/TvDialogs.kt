package tv.vhx.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import tv.vhx.R

/**
 * The session was ended at the server (the refresh token was refused): the only way on is signing out.
 */
fun showForcedSignOutError(activity: FragmentActivity, onSignOut: () -> Unit) {
    TvActionDialog.newInstance(R.string.tv_forced_sign_out_message, R.string.tv_sign_out_button, false, onSignOut)
        .show(activity.supportFragmentManager, TvActionDialog::class.java.name)
}

/**
 * Voice search needs the microphone: asks again.
 */
fun requestMicPermissionRetry(fragmentManager: FragmentManager, onRetry: () -> Unit) {
    TvActionDialog.newInstance(R.string.tv_mic_permission_retry_message, R.string.general_retry_button, true, onRetry)
        .show(fragmentManager, TvActionDialog::class.java.name)
}

/**
 * The microphone was refused for good: only the app's settings can grant it now.
 */
fun showMicPermissionDeniedMessage(fragmentManager: FragmentManager, onOpenSettings: () -> Unit) {
    TvActionDialog.newInstance(R.string.tv_mic_permission_denied_message, R.string.tv_open_settings_button, true, onOpenSettings)
        .show(fragmentManager, TvActionDialog::class.java.name)
}

/**
 * A message with one action button, and a cancel button when it can be cancelled.
 */
class TvActionDialog : DialogFragment() {
    private var onAction: () -> Unit = {}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        isCancelable = args.getBoolean("cancelable")
        return AlertDialog.Builder(requireContext())
            .setMessage(args.getInt("message"))
            .setPositiveButton(args.getInt("action")) { _, _ -> onAction() }
            .apply { if (isCancelable) setNegativeButton(android.R.string.cancel, null) }
            .create()
    }

    companion object {
        fun newInstance(message: Int, action: Int, cancelable: Boolean, onAction: () -> Unit) = TvActionDialog().apply {
            arguments = bundleOf("message" to message, "action" to action, "cancelable" to cancelable)
            this.onAction = onAction
        }
    }
}
