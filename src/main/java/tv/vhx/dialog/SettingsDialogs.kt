package tv.vhx.dialog

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import tv.vhx.R

/**
 * Asks before the theme changes: [action] on confirm, [onCancel] on cancel or dismiss.
 */
fun showChangeThemeDialog(fragment: Fragment, action: () -> Unit, onCancel: () -> Unit) {
    // onCancel runs once whether the cancel button, back or an outside touch closes it: a button
    // click dismisses without cancelling, so the two listeners never both fire.
    AlertDialog.Builder(fragment.requireContext())
        .setTitle(R.string.settings_change_theme_title_text)
        .setMessage(R.string.settings_change_theme_message_text)
        .setPositiveButton(android.R.string.ok) { _, _ -> action() }
        .setNegativeButton(android.R.string.cancel) { _, _ -> onCancel() }
        .setOnCancelListener { onCancel() }
        .show()
}

/**
 * Tells that the system blocks the app's notifications; [action] opens the system settings.
 */
fun showNotificationDisabledMessage(context: Fragment, action: () -> Unit) {
    // The cancel button only closes; [action] runs on the settings button alone.
    AlertDialog.Builder(context.requireContext())
        .setMessage(R.string.settings_notifications_disabled_message_text)
        .setPositiveButton(R.string.settings_open_system_settings_text) { _, _ -> action() }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}
