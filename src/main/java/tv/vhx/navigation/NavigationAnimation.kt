package tv.vhx.navigation

import tv.vhx.R

/**
 * Transition animations: enter, exit, pop enter and pop exit.
 */
sealed class NavigationAnimation(val animationResources: IntArray) {
    /**
     * Enter and pop enter fade in; exit and pop exit fade out.
     */
    object Fade : NavigationAnimation(intArrayOf(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out))
}
