/*
 * Lets a Kotlin lambda act as a view's click listener.
 */
package tv.vhx.util

import android.view.View

fun View.onClick(action: (View) -> Unit) = setOnClickListener(action)
