/*
 * Starts the Facebook SDK for one app id and logs each event's action through its AppEventsLogger;
 * a companion call can turn its automatic events off.
 */
package tv.vhx.api.analytics

import android.content.Context
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import tv.vhx.api.analytics.models.AnalyticsEvent

class FacebookAnalyticsIntegration(context: Context, appId: String) :
    AnalyticsIntegration<AppEventsLogger>(startLogger(context, appId)) {

    companion object {
        /**
         * Runs as the superclass argument, before the instance exists; the app id is set before
         * the SDK starts so that the logger is created for it.
         */
        private fun startLogger(context: Context, appId: String): AppEventsLogger {
            FacebookSdk.setApplicationId(appId)
            @Suppress("DEPRECATION")
            FacebookSdk.sdkInitialize(context.applicationContext)
            return AppEventsLogger.newLogger(context, appId)
        }

        /**
         * Turns the SDK's automatic events off; an SDK that never started has none.
         */
        fun disableTracking() {
            runCatching { FacebookSdk.setAutoLogAppEventsEnabled(false) }
        }
    }

    override fun trackEvent(event: AnalyticsEvent) = client.logEvent(event.action)
}
