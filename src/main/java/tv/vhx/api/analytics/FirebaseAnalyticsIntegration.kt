/*
 * Logs events to Firebase Analytics with their video and collection ids, turns collection on or
 * off from the site settings, and sets or clears the user id.
 */
package tv.vhx.api.analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.util.SiteConfiguration

class FirebaseAnalyticsIntegration(context: Context) :
    AnalyticsIntegration<FirebaseAnalytics>(FirebaseAnalytics.getInstance(context)) {

    override fun trackEvent(event: AnalyticsEvent) {
        // Only non-null ids become parameters: videoId 42 with no collection gives a bundle
        // holding just video_id=42.
        client.logEvent(event.action, Bundle().apply {
            event.videoId?.let { putLong("video_id", it) }
            event.collectionId?.let { putLong("collection_id", it) }
        })
    }

    override fun updateSettings(siteConfiguration: SiteConfiguration) =
        client.setAnalyticsCollectionEnabled(siteConfiguration.analyticsEnabled)

    override fun identify(userId: String, ssoId: String?, email: String?, userName: String?) = client.setUserId(userId)

    override fun reset() = client.setUserId(null)
}
