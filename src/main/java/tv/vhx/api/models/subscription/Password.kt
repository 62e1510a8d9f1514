/*
 * Accepts a password only when it is non-null and holds at least one non-blank character.
 */
package tv.vhx.api.models.subscription

object Password {
    fun isValidPassword(password: String?): Boolean = !password.isNullOrBlank()
}
