/*
 * Posts each event as JSON to the OTT API and waits for the answer on the calling thread.
 */
package tv.vhx.api.analytics

import com.google.gson.Gson
import tv.vhx.api.ApiServicesV2
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.models.AnalyticsEvent

/**
 * Sends every event to the OTT collector.
 */
class OTTAnalyticsIntegration : AnalyticsIntegration<() -> ApiServicesV2>({ RestClient.getApiServicesV2() }) {
    private val gson = Gson()

    override fun trackEvent(event: AnalyticsEvent) {
        // The service is fetched from RestClient for each event; a non-null result is handed to
        // logException.
        client().sendAnalyticsEvent(gson.toJsonTree(event).asJsonObject)
            .blockingGet()
            ?.let { AnalyticsClient.logException(it) }
    }
}
