/*
 * Sends events to Segment with their video and collection fields and throttles repeated video
 * events by playback time. It opts out when the site disables analytics. It identifies users by
 * traits and, when allowed, by their id.
 */
package tv.vhx.api.analytics

import android.content.Context
import com.segment.analytics.Analytics
import com.segment.analytics.Properties
import com.segment.analytics.Traits
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent
import tv.vhx.util.SiteConfiguration

/**
 * Video events of one action are sent at most once per [heartbeatFrequency] seconds of the video.
 */
class SegmentAnalyticsIntegration(
    context: Context,
    writeKey: String,
    private val heartbeatFrequency: Int,
    private val sendUserId: Boolean
) : AnalyticsIntegration<Analytics>(Analytics.Builder(context, writeKey).build()) {

    /**
     * Last playback time sent, per action name; reset leaves it in place, so the throttling
     * carries on after a sign-out.
     */
    private val lastVideoEventTimes = mutableMapOf<String, Long>()

    val anonymousId: String? get() = client.analyticsContext.traits().anonymousId()

    override fun trackEvent(event: AnalyticsEvent) {
        if (event is AnalyticsVideoEvent && event.currentTime != null) {
            val last = lastVideoEventTimes[event.action]
            // With heartbeatFrequency 30 and last 100, times 100 to 129 are dropped, and 130 is
            // sent and stored; a time below 100, after seeking back, is sent too.
            if (last != null && event.currentTime in last until last + heartbeatFrequency) return
            lastVideoEventTimes[event.action] = event.currentTime
        }
        client.track(event.action, Properties().apply {
            putValue("video_id", event.videoId)
            putValue("video_title", event.videoTitle)
            putValue("collection_id", event.collectionId)
            putValue("collection_title", event.collectionTitle)
        })
    }

    override fun updateSettings(siteConfiguration: SiteConfiguration) = client.optOut(!siteConfiguration.analyticsEnabled)

    override fun identify(userId: String, ssoId: String?, email: String?, userName: String?) {
        // Without sendUserId, only the email and name go, as traits.
        client.identify(if (sendUserId) userId else null, Traits().putEmail(email).putName(userName), null)
    }

    override fun reset() = client.reset()
}
