/*
 * Shows or hides itself from the one nullable Error passed to render: null hides it, otherwise the
 * message shows and the type decides the button's label and whether it shows. The click handler
 * reads the stored error at click time, so it reports the type of the last rendered error.
 */
package tv.vhx.video

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import tv.vhx.R

/**
 * Covers the player with an error and its button: a retry, a disconnect from the cast device, or
 * none for a notice about a live stream.
 */
class VideoErrorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    enum class ErrorType { CAST, NETWORK, GENERIC, TIMEOUT, LIVE }

    data class Error(val type: ErrorType, val message: String?)

    var onButtonPressed: ((ErrorType) -> Unit)? = null

    private var error: Error? = null
    private val messageView = TextView(context).apply { gravity = Gravity.CENTER }
    private val button = Button(context).apply {
        setOnClickListener { this@VideoErrorView.error?.let { onButtonPressed?.invoke(it.type) } }
    }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        addView(messageView)
        addView(button, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        // Stays hidden until render receives an error.
        isVisible = false
    }

    fun render(error: Error?) {
        this.error = error
        isVisible = error != null
        messageView.text = error?.message
        button.isVisible = error != null && error.type != ErrorType.LIVE
        // CAST gets the disconnect label and every other type, null included, gets retry, though
        // LIVE and null keep the button hidden.
        button.setText(if (error?.type == ErrorType.CAST) R.string.video_player_disconnect_text else R.string.video_player_retry_text)
    }
}
