package tv.vhx.search

import android.os.SystemClock
import android.view.View

/**
 * A click listener that lets one click through per interval.
 */
abstract class SafeOnClickListener(private val minIntervalMillis: Long) : View.OnClickListener {
    private var lastClick = 0L

    abstract fun onSafeClick(v: View?)

    override fun onClick(v: View?) {
        val now = SystemClock.elapsedRealtime()
        // The first click always passes. With an interval of 500, clicks at 0, 300 and 600 ms let
        // the ones at 0 and 600 through.
        if (lastClick == 0L || now - lastClick >= minIntervalMillis) {
            lastClick = now
            onSafeClick(v)
        }
    }
}
