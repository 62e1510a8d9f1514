/*
 * Uses Android's email pattern; null is never an email.
 */
package tv.vhx.extension

import android.util.Patterns

fun CharSequence?.isEmail(): Boolean = this != null && Patterns.EMAIL_ADDRESS.matcher(this).matches()
