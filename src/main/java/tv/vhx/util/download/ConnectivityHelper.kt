/*
 * Checks connectivity with the application context, for callers that have no context of their own.
 */
package tv.vhx.util.download

import tv.vhx.VHXApplication
import tv.vhx.util.connectivity.NetworkHelper

object ConnectivityHelper {
    val hasNetworkAccess: Boolean
        get() = NetworkHelper.isNetworkAvailable(VHXApplication.context)
}
