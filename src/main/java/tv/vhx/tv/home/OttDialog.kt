/*
 * Builds one of two dialogs, chosen in onCreateDialog: a bare spinner when showProgress was
 * called, otherwise the concurrent-viewing alert built from its arguments. Each alert button posts
 * a result under the "concurrent_view" key on the parent fragment manager, carrying the chosen
 * action, the video id and the trailer flag, for whichever listener is registered there.
 * Cancelling, by Back or an outside touch, goes to the onCancel listener instead of a result.
 */
package tv.vhx.tv.home

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * The app's message dialog. Its concurrent-viewing form answers through the "concurrent_view"
 * fragment result: try again, manage devices (signed in) or cancel.
 */
class OttDialog : DialogFragment() {

    /**
     * Held only in a field, not in the arguments, so it must be set before the dialog is created.
     */
    private var progress = false
    private var onCancel: () -> Unit = {}

    /** Shows a spinner in place of the message. */
    fun showProgress() = apply { progress = true }

    fun setOnCancelListener(listener: () -> Unit) = apply { onCancel = listener }

    fun show(fragmentManager: FragmentManager) = show(fragmentManager, OttDialog::class.java.name)

    override fun onCancel(dialog: DialogInterface) = onCancel()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        if (progress) return Dialog(requireContext()).apply { setContentView(ProgressBar(context)) }
        val args = arguments ?: Bundle()
        // -1 marks a count that was not given, so both a missing argument and a null count pick
        // the message without a number.
        val deviceCount = args.getInt(DEVICE_COUNT, -1).takeUnless { it == -1 }
        val builder = AlertDialog.Builder(requireContext())
            .setTitle(R.string.home_concurrent_title)
            .setMessage(deviceCount?.let { getString(R.string.home_concurrent_count_message, it) } ?: getString(R.string.home_concurrent_message))
            .setPositiveButton(R.string.home_concurrent_try_again_button) { _, _ -> answer("action_try_again") }
            .setNegativeButton(android.R.string.cancel) { _, _ -> answer("action_cancel") }
        // Manage devices is offered only to a signed-in user.
        if (VHXApplication.preferences.isLoggedIn) {
            builder.setNeutralButton(R.string.home_concurrent_manage_button) { _, _ -> answer("action_manage_devices") }
        }
        return builder.create()
    }

    private fun answer(action: String) {
        parentFragmentManager.setFragmentResult("concurrent_view", Bundle().apply {
            putString("concurrent_action_key", action)
            // Without arguments, the video id falls back to 0 and the trailer flag to false.
            putLong("video_id", arguments?.getLong(VIDEO_ID) ?: 0L)
            putBoolean("is_trailer", arguments?.getBoolean(IS_TRAILER) ?: false)
        })
    }

    companion object {
        private const val DEVICE_COUNT = "device_count"
        private const val VIDEO_ID = "video_id"
        private const val IS_TRAILER = "is_trailer"

        /**
         * Has no arguments, so its alert uses the message without a count and reports video 0.
         */
        fun newInstance() = OttDialog()

        fun newInstanceForConcurrentDialog(deviceCount: Int?, videoId: Long, isTrailer: Boolean) = OttDialog().apply {
            arguments = Bundle().apply {
                putInt(DEVICE_COUNT, deviceCount ?: -1)
                putLong(VIDEO_ID, videoId)
                putBoolean(IS_TRAILER, isTrailer)
            }
        }
    }
}
