/*
 * Builds two alert dialogs from a fragment's context, each running the caller's lambda on its
 * positive button. Cancel just dismisses the dialog.
 */
package tv.vhx.dialog

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import tv.vhx.R

/**
 * Offers a password reset after a sign-in failed.
 */
fun showPasswordRecoveryDialog(fragment: Fragment, onRecoverPassword: () -> Unit) {
    // A fragment that is not attached has no context, so no dialog is shown.
    val context = fragment.context ?: return
    AlertDialog.Builder(context)
        .setTitle(R.string.sign_in_password_recovery_title)
        .setMessage(R.string.sign_in_password_recovery_message)
        .setPositiveButton(R.string.sign_in_password_recovery_button) { _, _ -> onRecoverPassword() }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}

fun Fragment.showCouldNotLoadContentError(onRetry: () -> Unit) {
    // Same guard; onRetry runs only when the retry button is tapped.
    val context = context ?: return
    AlertDialog.Builder(context)
        .setMessage(R.string.general_errors_generic_check_connection_error)
        .setPositiveButton(R.string.general_retry_button) { _, _ -> onRetry() }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}
