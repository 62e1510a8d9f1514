/*
 * Tells whether text fully matches Android's built-in email address pattern.
 */
package tv.vhx.support

import android.util.Patterns

object EmailValidator {
    operator fun invoke(text: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(text).matches()
}
