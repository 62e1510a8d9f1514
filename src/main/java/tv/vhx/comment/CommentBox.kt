/*
 * A comment input view that draws an immutable State and reports user intents back through the
 * state's onAction callback. Each render call sets the input's enabled state, its hint and its
 * text. It also switches between the send button and the progress bar and rebinds the click
 * handlers. A TextWatcher turns the send button on or off as the text goes between blank and
 * non-blank. A window insets listener records the keyboard height and visibility, and an animation
 * callback moves the container's bottom padding in step with the keyboard.
 * containerDefaultPaddingBottom is shared state: init reads it from the layout, the first render
 * replaces it with a mode dimension, and the animation uses it as the lowest allowed target. On
 * tablets, render also builds a dialog around the input, and that dialog's send button forwards to
 * this view's send button.
 */
package tv.vhx.comment

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsAnimationCompat
import androidx.core.view.WindowInsetsCompat
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.dialog.FocusedEditTextDialog
import tv.vhx.extension.onClick
import tv.vhx.extension.setPadding
import tv.vhx.ui.AvatarView
import tv.vhx.ui.StatefulView
import tv.vhx.util.Device

class CommentBox @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr), StatefulView<CommentBox.State>, TextWatcher {

    private val container: ConstraintLayout
    private val commentInput: EditText
    private val avatarView: AvatarView
    private val sendButton: TextView
    private val sendProgressBar: View
    private val clickArea: View

    /**
     * The container's resting bottom padding, taken from the layout and later from the
     * reply/post dimension resources.
     */
    private var containerDefaultPaddingBottom: Int = 0

    /**
     * Whether the mode-specific bottom padding has already been applied to the container.
     */
    private var defaultPaddingSet = false

    private var focusedEditTextDialog: FocusedEditTextDialog? = null

    init {
        inflate(context, R.layout.comment_box_layout, this)

        container = findViewById(R.id.comment_box_content)
        commentInput = findViewById(R.id.comment_box_input)
        avatarView = findViewById(R.id.avatar_view)
        sendButton = findViewById(R.id.send_button)
        sendProgressBar = findViewById(R.id.send_progress_bar)
        clickArea = findViewById(R.id.click_area)
        // This is only a placeholder until the first render, which overwrites it with the reply or
        // post dimension.
        containerDefaultPaddingBottom = container.paddingBottom
        avatarView.visibility =
            if (VHXApplication.preferences.isLoggedIn) View.VISIBLE else View.GONE
        avatarView.loadAvatarFromUrl(VHXApplication.preferences.userAvatar.medium)
        avatarView.setInitialsFromString(VHXApplication.preferences.validUserName)

        if (!isInEditMode) {
            commentInput.addTextChangedListener(this)
            // The listener is already attached, so this setText call fires onTextChanged with
            // blank text and the send button starts out disabled.
            commentInput.setText("")
            // Edit mode skips the watcher and the keyboard callbacks, so layout previews do not
            // need a running window.
            applyInsetsListeners()
        }
    }

    override fun render(state: State) {
        commentInput.isEnabled = state.hasPermissionToComment
        when {
            state.replyMode -> {
                // defaultPaddingSet makes the mode padding apply only on the first render. If
                // replyMode changes later, only the hint changes and the padding stays the same.
                if (!defaultPaddingSet) {
                    containerDefaultPaddingBottom =
                        resources.getDimension(R.dimen.video_details_comment_box_padding_bottom_on_reply)
                            .toInt()
                    container.setPadding(bottom = containerDefaultPaddingBottom)
                    defaultPaddingSet = true
                }
                commentInput.setHint(R.string.item_details_comments_add_reply_placeholder_text)
            }
            !state.replyMode -> {
                if (!defaultPaddingSet) {
                    containerDefaultPaddingBottom =
                        resources.getDimension(R.dimen.video_details_comment_box_padding_bottom_on_post)
                            .toInt()
                    container.setPadding(bottom = containerDefaultPaddingBottom)
                    defaultPaddingSet = true
                }
                commentInput.setHint(R.string.item_details_comments_add_comment_placeholder_text)
            }
        }
        // When the user lacks permission, this overlay covers the input and catches taps instead
        // of letting the keyboard open.
        clickArea.visibility = if (state.hasPermissionToComment) View.GONE else View.VISIBLE
        // The handler is bound again on every render so it calls the latest state's onAction. The
        // permission callback opens the dialog, and it does nothing if no dialog exists.
        clickArea.onClick(TimeUnit.SECONDS.toMillis(1)) {
            state.onAction(CommentBoxAction.RequestPermission { showKeyboard() })
        }

        // Bind content
        // setText runs only when the text really differs. This avoids resetting the cursor and
        // causing a TextWatcher feedback loop while the user types.
        if (state.text != commentInput.text.toString()) {
            commentInput.setText(state.text)
        }

        // Bind send button and progress bar
        when {
            state.isPosting -> {
                // INVISIBLE keeps the button's space in the layout, so the progress bar takes its
                // place without shifting the other views.
                sendButton.visibility = View.INVISIBLE
                sendProgressBar.visibility = View.VISIBLE
            }
            !state.isPosting -> {
                sendButton.visibility = View.VISIBLE
                sendProgressBar.visibility = View.GONE
            }
        }
        sendButton.onClick(TimeUnit.SECONDS.toMillis(1)) {
            // The posted text is read from the input at click time, not from state.text, so it can
            // include typing that has not yet gone back into State.
            state.onAction(CommentBoxAction.Post(commentInput.text.toString()))
        }
        if (Device.isTablet()) {
            // Each render on a tablet calls setup again and replaces the stored dialog reference.
            setupCommentBoxDialog()
        }
    }

    private fun showKeyboard() {
        // focusedEditTextDialog is only set on tablets, so on phones this call does nothing.
        focusedEditTextDialog?.show()
    }

    fun hideKeyboard() {
        focusedEditTextDialog?.dismiss()
    }

    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
        // NOOP
    }

    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
        when {
            // isBlank treats text made only of whitespace as empty. The button is disabled and
            // dimmed to 0.7 alpha.
            charSequence.toString().isBlank() -> {
                sendButton.isEnabled = false
                sendButton.alpha = 0.7f
            }
            else -> {
                sendButton.isEnabled = true
                sendButton.alpha = 1f
            }
        }
    }

    override fun afterTextChanged(editable: Editable) {
        // NOOP
    }

    private fun setupCommentBoxDialog() {
        focusedEditTextDialog = FocusedEditTextDialog.Legacy.setupFor(context, commentInput)

        // The avatar is loaded again each time the dialog is shown, so it matches the current
        // preferences.
        focusedEditTextDialog?.setOnShowListener { dialog ->
            focusedEditTextDialog?.avatarView?.apply {
                loadAvatarFromUrl(VHXApplication.preferences.userAvatar.medium)
                setInitialsFromString(VHXApplication.preferences.validUserName)
            }
            focusedEditTextDialog?.sendButton?.isClickable = true
            // The dialog is closed first, then the post goes through this view's send button. Both
            // paths therefore share one handler and one state.onAction.
            focusedEditTextDialog?.sendButton?.setOnClickListener {
                dialog.dismiss()
                sendButton.callOnClick()
            }
            focusedEditTextDialog?.editText?.addTextChangedListener(
                object : TextWatcher {
                    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
                        // NOOP
                    }

                    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                        // Like the inline button, the dialog's send button is enabled only for
                        // non-blank text.
                        focusedEditTextDialog?.sendButton?.isEnabled = charSequence.isNotBlank()
                    }

                    override fun afterTextChanged(editable: Editable) {
                        // NOOP
                    }
                },
            )
        }
    }

    /**
     * Animates the container's bottom padding along with the keyboard so the input stays above it.
     */
    private fun applyInsetsListeners() {
        // The insets listener and the animation callback both capture these locals, so they share
        // them.
        var imeHeight = 0
        var imeVisible = false

        ViewCompat.setOnApplyWindowInsetsListener(this) { _, windowInsets ->
            imeHeight = windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            imeVisible = windowInsets.isVisible(WindowInsetsCompat.Type.ime())
            // The insets are returned unchanged, not consumed.
            windowInsets
        }

        var startPadding = container.paddingBottom
        var targetPadding = 0
        val padding16dp = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            16f,
            resources.displayMetrics,
        ).toInt()

        ViewCompat.setWindowInsetsAnimationCallback(
            this,
            object : WindowInsetsAnimationCompat.Callback(DISPATCH_MODE_STOP) {
                override fun onPrepare(animation: WindowInsetsAnimationCompat) {
                    // The current padding is captured before the keyboard moves, so interpolation
                    // starts from where the container actually is.
                    startPadding = container.paddingBottom
                }

                override fun onStart(
                    animation: WindowInsetsAnimationCompat,
                    bounds: WindowInsetsAnimationCompat.BoundsCompat,
                ): WindowInsetsAnimationCompat.BoundsCompat {
                    // The target uses the imeHeight last recorded by the insets listener. For
                    // example, a keyboard of 800px plus 48px (16dp at 3x density) gives 848. When
                    // the keyboard closes, 0+48 is raised to a default of, say, 64.
                    targetPadding = (imeHeight + padding16dp).coerceAtLeast(containerDefaultPaddingBottom)
                    return bounds
                }

                override fun onProgress(
                    insets: WindowInsetsCompat,
                    runningAnimations: List<WindowInsetsAnimationCompat>,
                ): WindowInsetsCompat {
                    // Animations of other inset types leave the padding alone.
                    val imeAnimation = runningAnimations.find {
                        it.typeMask and WindowInsetsCompat.Type.ime() != 0
                    } ?: return insets
                    // For example, with start 64, target 848 and fraction 0.5, the offset is 392
                    // and the padding is set to 456.
                    val offset = (targetPadding - startPadding) * imeAnimation.interpolatedFraction
                    container.setPadding(bottom = startPadding + offset.toInt())
                    return insets
                }

                override fun onEnd(animation: WindowInsetsAnimationCompat) {
                    // The final progress frame may stop short of the target, so the padding is set
                    // to its exact end value here.
                    if (container.paddingBottom != targetPadding) {
                        container.setPadding(bottom = targetPadding)
                    }
                    // After the keyboard closes, the input drops focus and any open dialog is
                    // dismissed.
                    if (!imeVisible) {
                        commentInput.clearFocus()
                        hideKeyboard()
                    }
                }
            },
        )
    }

    /**
     * A snapshot handed to render. hasPermissionToComment has no default, so every caller must set
     * it.
     */
    data class State(
        val isVisible: Boolean = true,
        val text: String = "",
        val hasPermissionToComment: Boolean,
        val replyMode: Boolean = false,
        val isPosting: Boolean = false,
        val onAction: (CommentBoxAction) -> Unit = {},
    )

    /**
     * RequestPermission carries a callback for the handler to run once permission is granted. In
     * this view, that callback opens the keyboard dialog.
     */
    sealed class CommentBoxAction {
        class Post(val content: String) : CommentBoxAction()

        class RequestPermission(val onPermissionGranted: () -> Unit) : CommentBoxAction()
    }
}
