package tv.vhx.api.analytics

import android.content.Context
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import tv.vhx.api.analytics.models.AnalyticsEvent

class FacebookAnalyticsIntegration(context: Context, appId: String) :
    AnalyticsIntegration<AppEventsLogger>(AppEventsLogger.newLogger(context, appId)) {

    companion object {
        /**
         * Turns the SDK's automatic events off; an SDK that never started has none.
         */
        fun disableTracking() {
            runCatching { FacebookSdk.setAutoLogAppEventsEnabled(false) }
        }
    }

    override fun trackEvent(event: AnalyticsEvent) = client.logEvent(event.action)
}
