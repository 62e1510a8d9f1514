/*
 * Builds its view in code: a dimmed column centred on the screen holding the message and a retry
 * button. The message falls back to a default text when it is null. message is read only when the
 * view is created, so it must be set before that; onRetry is read on each click.
 */
package tv.vhx.tv

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import tv.vhx.R

/**
 * A TV screen's error: its [message] and a retry button that runs [onRetry].
 */
class TvErrorFragment : Fragment() {
    var message: CharSequence? = null
    var onRetry: () -> Unit = {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        LinearLayout(inflater.context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(0xE6101010.toInt())
            addView(TextView(context).apply {
                text = message ?: getString(R.string.tv_error_message)
                textSize = 22f
                setTextColor(0xFFFFFFFF.toInt())
            })
            addView(Button(context).apply {
                id = R.id.tv_error_retry
                setText(R.string.general_retry_button)
                setOnClickListener { onRetry() }
            })
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Focus moves to the retry button, so a remote's select key fires it at once.
        view.findViewById<View>(R.id.tv_error_retry).requestFocus()
    }
}
