package tv.vhx.browse

import android.os.SystemClock
import android.view.View

/**
 * Passes on a click, then ignores the view's clicks until the cooldown has passed.
 */
abstract class CoolingClickListener(private val view: View?, private val cooldownMillis: Long) : View.OnClickListener {
    private var lastClick = 0L

    abstract fun onCoolingClick(v: View)

    override fun onClick(v: View) {
        val now = SystemClock.elapsedRealtime()
        if (lastClick != 0L && now - lastClick < cooldownMillis) return
        lastClick = now
        onCoolingClick(view ?: v)
    }
}
