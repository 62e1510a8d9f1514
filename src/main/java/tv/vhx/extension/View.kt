/*
 * View helpers: visibility with optional fades, throttled clicks, partial margins and padding,
 * inflation and child listing. Each fade stores its animator in the view's R.id.fade_animator tag,
 * so the next fade on that view can cancel it. fadeOut hides the view and runs its callback only
 * when it finishes without being cancelled.
 */
package tv.vhx.extension

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import tv.vhx.R

private const val FADE_DURATION = 300L

/**
 * Gone, by a fade when animated.
 */
fun View.hide(animated: Boolean = true) = if (animated) fadeOut() else visibility = View.GONE

/**
 * Not animated by default, unlike hide, which fades by default.
 */
fun View.show(animated: Boolean = false) = if (animated) fadeIn() else visibility = View.VISIBLE

fun View.fadeIn(duration: Long = FADE_DURATION) {
    // Only a hidden view starts from alpha 0. A visible one fades up from its current alpha; for
    // example, one halfway through a fade-out at 0.4 rises from 0.4.
    if (visibility != View.VISIBLE) {
        alpha = 0f
        visibility = View.VISIBLE
    }
    fade(1f, duration) {}
}

/**
 * Hiding and onEnd are skipped when a later fade cancels this one, so the view stays visible for
 * that fade.
 */
fun View.fadeOut(duration: Long = FADE_DURATION, onEnd: () -> Unit = {}) = fade(0f, duration) {
    visibility = View.GONE
    onEnd()
}

/**
 * A new fade replaces the view's running one, whose end is then dropped; other animations of the
 * view leave it running.
 */
private fun View.fade(toAlpha: Float, duration: Long, onEnd: () -> Unit) {
    (getTag(R.id.fade_animator) as? Animator)?.cancel()
    // ofFloat with one value animates from the view's current alpha.
    val animator = ObjectAnimator.ofFloat(this, View.ALPHA, toAlpha).setDuration(duration)
    animator.addListener(object : AnimatorListenerAdapter() {
        // The flag is needed because Animator calls onAnimationEnd after onAnimationCancel too.
        private var canceled = false

        override fun onAnimationCancel(animation: Animator) {
            canceled = true
        }

        override fun onAnimationEnd(animation: Animator) {
            if (!canceled) onEnd()
        }
    })
    // Stored so the next fade on this view finds and cancels it.
    setTag(R.id.fade_animator, animator)
    animator.start()
}

/**
 * A click listener that lets one click through per interval.
 */
fun View.onClick(intervalMillis: Long, action: () -> Unit) {
    // Each listener keeps its own last time; starting at 0 lets the first click through.
    var lastClick = 0L
    setOnClickListener {
        val now = System.currentTimeMillis()
        // With an interval of 500 ms, clicks at 0, 300 and 600 ms run the action at 0 and 600
        // only.
        if (now - lastClick >= intervalMillis) {
            lastClick = now
            action()
        }
    }
}

/**
 * A null margin keeps its current value.
 */
fun View.setMargins(left: Int? = null, top: Int? = null, right: Int? = null, bottom: Int? = null) {
    // Views whose layout params carry no margins are left unchanged.
    val params = layoutParams as? ViewGroup.MarginLayoutParams ?: return
    params.setMargins(left ?: params.leftMargin, top ?: params.topMargin, right ?: params.rightMargin, bottom ?: params.bottomMargin)
    // Setting the params back makes the view lay out again with the new margins.
    layoutParams = params
}

/**
 * A null padding keeps its current value.
 */
fun View.setPadding(left: Int? = null, top: Int? = null, right: Int? = null, bottom: Int? = null) =
    setPadding(left ?: paddingLeft, top ?: paddingTop, right ?: paddingRight, bottom ?: paddingBottom)

/**
 * By default the parent only supplies layout params, and the inflated view is not attached.
 */
fun ViewGroup.inflate(@LayoutRes layoutRes: Int, attachToRoot: Boolean = false): View =
    LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)

fun ViewGroup.children(): List<View> = (0 until childCount).map { getChildAt(it) }
