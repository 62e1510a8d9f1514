/*
 * Shows the TV app's dialogs. The sign-out and microphone prompts share TvActionDialog: a message,
 * one action button and, when cancellable, a cancel button. Other errors use plain AlertDialogs on
 * the fragment's context, and they show nothing when the fragment has none; showCryptoError then
 * calls onDismiss at once. TvManageDevicesDialog answers through the "concurrent_view" fragment
 * result on the manager that showed it, with the same keys and values as the phone dialog.
 * TvMessageDialog reports its end from onDestroy.
 */
package tv.vhx.dialog

import android.app.Dialog
import android.media.MediaCodec
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import tv.vhx.R
import tv.vhx.tv.home.OttDialog

/**
 * The session was ended at the server (the refresh token was refused): the only way on is signing out.
 */
fun showForcedSignOutError(activity: FragmentActivity, onSignOut: () -> Unit) {
    // false makes the dialog non-cancellable, so Sign Out is its only button and back does not
    // close it.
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
    /**
     * The callback is set by newInstance; the default does nothing.
     */
    private var onAction: () -> Unit = {}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // One flag does two things: it blocks back and outside touches, and it decides whether a
        // cancel button is added. For example, true gives Retry plus Cancel.
        isCancelable = args.getBoolean("cancelable")
        return AlertDialog.Builder(requireContext())
            .setMessage(args.getInt("message"))
            .setPositiveButton(args.getInt("action")) { _, _ -> onAction() }
            .apply { if (isCancelable) setNegativeButton(android.R.string.cancel, null) }
            .create()
    }

    companion object {
        fun newInstance(message: Int, action: Int, cancelable: Boolean, onAction: () -> Unit) = TvActionDialog().apply {
            // Message and action are string resource ids; onCreateDialog reads them back by the
            // same keys.
            arguments = bundleOf("message" to message, "action" to action, "cancelable" to cancelable)
            this.onAction = onAction
        }
    }
}

fun showGeoBlockedError(fragment: Fragment, retry: () -> Unit) {
    // `?: return` leaves with no dialog when the fragment is detached.
    AlertDialog.Builder(fragment.context ?: return)
        .setMessage(R.string.video_player_errors_geoblocked_message_error)
        .setPositiveButton(R.string.general_retry_button) { _, _ -> retry() }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}

/**
 * The item is sold only outside the app.
 */
fun showTvTvodUnavailableError(fragment: Fragment) {
    AlertDialog.Builder(fragment.context ?: return)
        .setMessage(R.string.tv_details_tvod_unavailable_message)
        .setPositiveButton(android.R.string.ok, null)
        .show()
}

fun Fragment.showCryptoError(cause: MediaCodec.CryptoException, onDismiss: () -> Unit) {
    // When detached, the dialog is skipped but onDismiss still runs, so the caller always gets its
    // callback.
    AlertDialog.Builder(context ?: return onDismiss())
        .setTitle(R.string.tv_crypto_error_message)
        .setMessage(cause.localizedMessage)
        .setPositiveButton(android.R.string.ok, null)
        .setOnDismissListener { onDismiss() }
        .show()
}

fun FragmentManager.showSubscriptionExpiredMessage(onDismiss: () -> Unit) {
    // The callback is set on the instance; TvMessageDialog calls it from onDestroy.
    TvMessageDialog().also { it.onDismiss = onDismiss }.show(this, TvMessageDialog::class.java.name)
}

/**
 * The concurrent-viewing dialog; its answers come back as this manager's "concurrent_view" result.
 */
fun FragmentManager.showTvConcurrentViewingDialog(limit: Int): OttDialog? =
    OttDialog.newInstanceForConcurrentDialog(limit.takeIf { it > 0 }, 0L, false).also { it.show(this, OttDialog::class.java.name) }

/**
 * Offers to sign the other devices out; answers "manage_devices_signed_out" or "manage_devices_cancel" as this
 * manager's "concurrent_view" result.
 */
fun FragmentManager.showTvManageDevicesDialog() {
    // The answer is sent from inside the dialog through answer(), to this same manager.
    TvManageDevicesDialog().show(this, TvManageDevicesDialog::class.java.name)
}

class TvMessageDialog : DialogFragment() {
    var onDismiss: () -> Unit = {}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setMessage(R.string.home_subscription_expired_message)
        .setPositiveButton(android.R.string.ok, null)
        .create()

    /**
     * Runs whenever the fragment is destroyed. That follows OK or back, and also happens when the
     * host is torn down.
     */
    override fun onDestroy() {
        super.onDestroy()
        onDismiss()
    }
}

class TvManageDevicesDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setTitle(R.string.home_manage_devices_title)
        .setMessage(R.string.home_manage_devices_message)
        .setPositiveButton(R.string.home_manage_devices_sign_out_button) { _, _ -> answer("manage_devices_signed_out") }
        .setNegativeButton(android.R.string.cancel) { _, _ -> answer("manage_devices_cancel") }
        .create()

    /**
     * parentFragmentManager is the manager the dialog was shown on, so listeners there for
     * "concurrent_view" get the answer.
     */
    private fun answer(action: String) =
        parentFragmentManager.setFragmentResult("concurrent_view", Bundle().apply { putString("concurrent_action_key", action) })
}
