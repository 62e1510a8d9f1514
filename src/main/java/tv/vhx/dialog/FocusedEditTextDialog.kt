/*
 * Builds a dialog with a row of avatar, text field and send button, and keeps its field in step
 * with an inline EditText passed in. Legacy.setupFor builds the views in code and sizes the avatar
 * from a dimension resource. It also asks for the keyboard to show when the window takes focus.
 * When the dialog shows, it copies the inline text into its own field, and each later edit is
 * written back to the inline field. setupFor fills the three public fields, and gives the send
 * button no click listener here.
 */
package tv.vhx.dialog

import android.app.Dialog
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import tv.vhx.R
import tv.vhx.ui.AvatarView

/**
 * The tablet's comment input: a dialog over the keyboard whose field mirrors an inline input,
 * with the user's avatar and a send button.
 */
class FocusedEditTextDialog(context: Context) : Dialog(context) {
    var avatarView: AvatarView? = null
    var sendButton: TextView? = null
    var editText: EditText? = null

    object Legacy {
        fun setupFor(context: Context, editText: EditText): FocusedEditTextDialog? {
            val size = context.resources.getDimensionPixelSize(R.dimen.comment_avatar_size)
            return FocusedEditTextDialog(context).apply {
                val row = LinearLayout(context)
                avatarView = AvatarView(context).also { row.addView(it, LinearLayout.LayoutParams(size, size)) }
                // Inside apply, `this.editText` is the dialog's own field, while the bare
                // `editText` is the inline field passed in, since the parameter wins over the
                // receiver's member.
                this.editText = EditText(context).also {
                    it.hint = editText.hint
                    // Width 0 with weight 1 lets the field take all the width the avatar and the
                    // send button leave over.
                    row.addView(it, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                }
                sendButton = TextView(context).also {
                    it.setText(R.string.item_details_comments_send_button)
                    row.addView(it)
                }
                setContentView(row)
                window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                // The two fields hold the same text: the dialog starts from the inline one and
                // writes back to it.
                setOnShowListener { this.editText?.setText(editText.text) }
                this.editText?.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
                    override fun afterTextChanged(s: Editable) {
                        // The comparison stops an echo. The copy made on show fires this watcher
                        // with text the inline field already holds, and that text is then not set
                        // on it again.
                        if (s.toString() != editText.text.toString()) editText.setText(s)
                    }
                })
            }
        }
    }
}
