package tv.vhx.controllers

import tv.vhx.api.analytics.Screen
import tv.vhx.controllers.access.AccessResult

/**
 * A product's extra files.
 */
object ExtraFileController {
    /**
     * Opening a file the viewer has no access to; the home screen turns it into the gate for the
     * screen it was opened from.
     */
    class ExtraFileAccessDeniedException(val accessDenied: AccessResult.AccessDenied, val screen: Screen) : Exception()
}
