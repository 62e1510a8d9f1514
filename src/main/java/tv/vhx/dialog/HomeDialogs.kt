/*
 * Shows the home screen's dialogs: the manage-devices offer, the session-ended prompt, the
 * subscription-expired message and a blocking spinner. The manage-devices answer goes out as a
 * fragment result: key "concurrent_view" on the activity's supportFragmentManager, with the choice
 * under "concurrent_action_key". The session-ended choice goes to the caller's callbacks instead.
 * MessageDialog keeps its message in arguments, so a recreated dialog rebuilds the same text.
 * LoadingDialog must be kept by the caller to be dismissed.
 */
package tv.vhx.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import tv.vhx.R

/**
 * Tells that other devices watch on this account and offers to sign them out.
 */
fun showManageDevicesDialog(activity: FragmentActivity) {
    // Only the two buttons set a result, so a dialog closed by back or an outside touch sends
    // none.
    AlertDialog.Builder(activity)
        .setTitle(R.string.home_manage_devices_title)
        .setMessage(R.string.home_manage_devices_message)
        .setPositiveButton(R.string.home_manage_devices_sign_out_button) { _, _ ->
            activity.supportFragmentManager.setFragmentResult("concurrent_view", Bundle().apply { putString("concurrent_action_key", "manage_devices_signed_out") })
        }
        .setNegativeButton(android.R.string.cancel) { _, _ ->
            activity.supportFragmentManager.setFragmentResult("concurrent_view", Bundle().apply { putString("concurrent_action_key", "manage_devices_cancel") })
        }
        .show()
}

/**
 * The session ended at the server: sign in again, or sign out.
 */
fun showSessionEndedDialog(activity: Activity, onSignIn: () -> Unit, onSignOut: () -> Unit) {
    // Not cancellable: back cannot close it, so one of the two callbacks always runs when it goes
    // away.
    AlertDialog.Builder(activity)
        .setTitle(R.string.home_session_ended_title)
        .setMessage(R.string.home_session_ended_message)
        .setCancelable(false)
        .setPositiveButton(R.string.home_session_ended_sign_in_button) { _, _ -> onSignIn() }
        .setNegativeButton(R.string.home_session_ended_sign_out_button) { _, _ -> onSignOut() }
        .show()
}

/**
 * Each call adds a new MessageDialog; the class-name tag does not stop a second one from showing.
 */
fun showSubscriptionExpiredMessage(fragmentManager: FragmentManager) {
    MessageDialog.newInstance(R.string.home_subscription_expired_message).show(fragmentManager, MessageDialog::class.java.name)
}

/**
 * A message with an OK button.
 */
class MessageDialog : DialogFragment() {
    /**
     * requireArguments throws for an instance not made by newInstance.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setMessage(requireArguments().getInt("message"))
        .setPositiveButton(android.R.string.ok, null)
        .create()

    companion object {
        // message is a string resource id, read back by onCreateDialog.
        fun newInstance(message: Int) = MessageDialog().apply { arguments = Bundle().apply { putInt("message", message) } }
    }
}

/**
 * A spinner over the screen while a deep link's target is prepared.
 */
class LoadingDialog(activity: Activity) {
    /**
     * Not cancellable, so only dismiss() closes the spinner.
     */
    private val dialog: Dialog = Dialog(activity).apply {
        setContentView(ProgressBar(activity))
        setCancelable(false)
    }

    fun dismiss() = dialog.dismiss()

    companion object {
        // Builds and shows in one step; the returned object is the only handle for dismiss.
        fun show(activity: Activity): LoadingDialog = LoadingDialog(activity).also { it.dialog.show() }
    }
}
