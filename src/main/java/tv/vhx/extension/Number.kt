/*
 * Null becomes 0; true becomes 1 and false becomes 0.
 */
package tv.vhx.extension

fun Int?.orZero(): Int = this ?: 0

fun Boolean.asInt(): Int = if (this) 1 else 0
