/*
 * Draws a badge as a single TextView added in code, with white text on a background colour that
 * comes with the state. Each kind of state fixes its colour, and the caller gives its text.
 */
package tv.vhx.ui.live

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import tv.vhx.R

/**
 * The badge on a live item: live now, upcoming, or offline, each with its text and colour.
 */
class LiveBadgeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    sealed class State(val text: String, val colorRes: Int) {
        class Live(text: String) : State(text, R.color.live_badge_live)
        class Upcoming(text: String) : State(text, R.color.live_badge_upcoming)
        class Offline(text: String) : State(text, R.color.live_badge_offline)
    }

    val labelTextView: TextView? = TextView(context).also {
        // setPadding takes pixels, so these values do not scale with screen density.
        it.setPadding(12, 4, 12, 4)
        it.setTextColor(context.getColor(android.R.color.white))
        addView(it)
    }

    fun setState(state: State) {
        labelTextView?.text = state.text
        labelTextView?.setBackgroundColor(context.getColor(state.colorRes))
    }
}
