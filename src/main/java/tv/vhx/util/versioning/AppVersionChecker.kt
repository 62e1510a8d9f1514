/*
 * Asks Play's in-app update API once whether the store has a newer version, and shows a toast when
 * it does.
 */
package tv.vhx.util.versioning

import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.UpdateAvailability
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient

object AppVersionChecker {
    /**
     * Asks the store for a newer version and tells the user when there is one.
     */
    fun checkStoreAppVersion() {
        // Creating the manager or reading the info can throw; the error is logged and the check
        // ends with no toast.
        runCatching { AppUpdateManagerFactory.create(VHXApplication.context).appUpdateInfo }
            .onFailure { AnalyticsClient.logException(it) }
            .getOrNull()
            ?.addOnSuccessListener {
                if (it.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                    VHXApplication.showToast(R.string.app_update_available_text)
                }
            }
    }
}
