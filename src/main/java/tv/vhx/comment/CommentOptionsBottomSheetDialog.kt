/*
 * Offers actions on one comment in a bottom sheet built on CommentsOptionsDialogFragment. show()
 * creates the dialog with an OptionsAdapter whose rows always start with Copy, then add Delete for
 * the comment's owner or Report for other logged-in users. Tapping a row wraps the comment in the
 * matching CommentOption, passes it to itemSelectedListener and dismisses the dialog. The listener
 * should be set before a row is tapped, since a null listener drops the selection.
 */
package tv.vhx.comment

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.extension.inflate
import tv.vhx.util.Device
import tv.vhx.video.CommentsOptionsDialogFragment

/**
 * When fragmentManager is null, show() creates no dialog and dismiss() does nothing.
 */
class CommentOptionsBottomSheetDialog(val comment: Comment, val fragmentManager: FragmentManager?) {

    var itemSelectedListener: ((CommentOption) -> Unit)? = null
    /**
     * This holds the dialog from the latest show(), and dismiss() acts only on that one.
     */
    private var dialog: CommentsOptionsDialogFragment? = null

    sealed class CommentOption(val comment: Comment) {
        class Edit(comment: Comment) : CommentOption(comment)
        class Copy(comment: Comment) : CommentOption(comment)
        class Report(comment: Comment) : CommentOption(comment)
        class Delete(comment: Comment) : CommentOption(comment)
    }

    fun show() {
        fragmentManager?.let { fragmentManager ->
            val dialog = CommentsOptionsDialogFragment().apply {
                adapter = OptionsAdapter()
            }
            dialog.show(fragmentManager, dialog.tag)
            this.dialog = dialog
        }
    }

    fun dismiss() {
        dialog?.dismiss()
    }

    inner class OptionsAdapter : RecyclerView.Adapter<OptionsViewHolder>() {
        /**
         * Copy is always first. Example: a logged-in user who does not own the comment gets [COPY,
         * REPORT], so getItemCount returns 2, while a logged-out non-owner sees only Copy.
         */
        private val itemsOptions = mutableListOf(ItemOption.COPY)

        init {
            if (comment.currentUserIsOwner) {
                itemsOptions.add(ItemOption.DELETE)
            } else {
                if (VHXApplication.preferences.isLoggedIn()) {
                    itemsOptions.add(ItemOption.REPORT)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionsViewHolder {
            return OptionsViewHolder(parent.inflate(R.layout.dialog_item_options_button))
        }

        override fun onBindViewHolder(holder: OptionsViewHolder, position: Int) {
            holder.bind(itemsOptions[position])
        }

        override fun getItemCount() = itemsOptions.size
    }

    inner class OptionsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val labelTextView: TextView = itemView.findViewById(R.id.dialog_item_options_button_label)
        private val separatorView: View = itemView.findViewById(R.id.dialog_item_options_button_top_separator)

        fun bind(itemOption: ItemOption) {
            labelTextView.text = itemOption.label
            // The separator is hidden on the first row only, so lines appear only between rows.
            separatorView.visibility = if (layoutPosition > 0) View.VISIBLE else View.GONE
            itemView.setOnClickListener {
                // On mobile the row stops taking clicks for 1000 ms, because
                // TimeUnit.SECONDS.toMillis(1) gives 1000.
                if (Device.isMobile()) {
                    // Prevent double-clicking for a short while.
                    itemView.isClickable = false
                    val disableDuration = TimeUnit.SECONDS.toMillis(1)
                    itemView.postDelayed({ itemView.isClickable = true }, disableDuration)
                }
                when (itemOption) {
                    ItemOption.COPY -> itemSelectedListener?.invoke(CommentOption.Copy(comment))
                    ItemOption.DELETE -> itemSelectedListener?.invoke(CommentOption.Delete(comment))
                    ItemOption.REPORT -> itemSelectedListener?.invoke(CommentOption.Report(comment))
                }
                // The dialog closes after the listener has run, whatever option was chosen.
                dismiss()
            }
        }
    }

    /**
     * Labels are read from resources once, when the enum is first used, and every dialog then
     * reuses the same strings.
     */
    enum class ItemOption(var label: String) {
        COPY(VHXApplication.getString(R.string.item_details_comments_copy_button)),
        DELETE(VHXApplication.getString(R.string.item_details_comments_delete_button)),
        REPORT(VHXApplication.getString(R.string.item_details_comments_report_button))
    }
}
