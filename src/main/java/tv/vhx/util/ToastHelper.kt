/*
 * Shows short toasts from string resources, and skips them when the context is null, as for a
 * detached fragment.
 */
package tv.vhx.util

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

object ToastHelper {
    /**
     * Nothing is shown without a context.
     */
    fun showToast(context: Context?, @StringRes messageRes: Int) {
        context?.let { Toast.makeText(it, messageRes, Toast.LENGTH_SHORT).show() }
    }
}
