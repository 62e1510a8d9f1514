/*
 * Shows the player's error dialogs in the ThemedDialog style. The missing-file dialog hands the
 * user's choice to the two callbacks; the DRM dialog only informs.
 */
package tv.vhx.dialog

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import tv.vhx.R

/**
 * The downloaded file of a video is gone: download it again, or stop (and forget) its download.
 */
fun showFileNotFoundError(fragment: Fragment, onRedownload: () -> Unit, onStop: () -> Unit) {
    // requireContext throws when the fragment is detached; the TV error dialogs return instead.
    AlertDialog.Builder(fragment.requireContext(), R.style.ThemedDialog)
        .setTitle(R.string.video_player_errors_file_not_found_title_error)
        .setMessage(R.string.video_player_errors_file_not_found_message_error)
        .setPositiveButton(R.string.video_player_errors_file_not_found_redownload_button) { _, _ -> onRedownload() }
        .setNegativeButton(R.string.video_player_errors_file_not_found_stop_button) { _, _ -> onStop() }
        .show()
}

fun showUnsupportedDrmError(fragment: Fragment) {
    AlertDialog.Builder(fragment.requireContext(), R.style.ThemedDialog)
        .setMessage(R.string.video_player_errors_unsupported_drm_message_error)
        .setPositiveButton(android.R.string.ok, null)
        .show()
}
