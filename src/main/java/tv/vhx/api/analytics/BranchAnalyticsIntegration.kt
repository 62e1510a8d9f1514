/*
 * Forwards analytics to Branch. The Branch instance is built from the branded key and tagged with
 * the anonymous id. It receives event names, the user id on identify and a logout on reset.
 */
package tv.vhx.api.analytics

import android.content.Context
import io.branch.referral.Branch
import io.branch.referral.util.BranchEvent
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.util.Branded

/**
 * Construction throws at the !! check when the branded key is null.
 */
class BranchAnalyticsIntegration(private val context: Context, anonymousId: String?) :
    AnalyticsIntegration<Branch>(Branch.getAutoInstance(context, Branded.branchKey!!)) {

    companion object {
        /**
         * Stops tracking of a Branch that was started; without one there is nothing to stop.
         */
        fun disableTracking(context: Context) {
            runCatching { Branch.getInstance()?.disableTracking(true) }
        }
    }

    init {
        anonymousId?.let { client.setRequestMetadata("\$segment_anonymous_id", it) }
    }

    override fun trackEvent(event: AnalyticsEvent) {
        // Only the action name is sent; the ids and titles are left out.
        BranchEvent(event.action).logEvent(context)
    }

    override fun identify(userId: String, ssoId: String?, email: String?, userName: String?) = client.setIdentity(userId)

    override fun reset() = client.logout()
}
