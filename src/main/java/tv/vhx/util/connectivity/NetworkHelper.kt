/*
 * Tells whether the active network is connected. A null context or missing connectivity service
 * counts as offline.
 */
package tv.vhx.util.connectivity

import android.content.Context
import android.net.ConnectivityManager

object NetworkHelper {
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context?): Boolean =
        (context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo?.isConnected == true
}
