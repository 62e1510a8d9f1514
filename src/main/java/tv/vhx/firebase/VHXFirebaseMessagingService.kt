package tv.vhx.firebase

import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient

class VHXFirebaseMessagingService : FirebaseMessagingService() {
    companion object {
        /**
         * Hands the device's push token to the analytics integrations and, when signed in, to the
         * API server. Without Firebase configured there is no token and nothing is sent.
         */
        fun sendRegistrationTokenToBackend() {
            // getInstance throws when Firebase is not set up; that is logged and nothing else
            // happens. A failed token task is ignored.
            runCatching { FirebaseMessaging.getInstance().token }
                .onFailure { AnalyticsClient.logException(it) }
                .getOrNull()
                ?.addOnSuccessListener { register(it) }
        }

        /**
         * The analytics integrations always get the token, the API server only while signed in.
         */
        internal fun register(token: String) {
            AnalyticsClient.registerPushToken(token)
            if (VHXApplication.preferences.isLoggedIn) {
                // The subscription is not kept; a failure is only logged.
                RestClient.getApiServicesV2().registerPushToken(mapOf("token" to token))
                    .subscribeOn(Schedulers.io())
                    .subscribeBy(onError = { AnalyticsClient.logException(it) })
            }
        }
    }

    /**
     * A renewed token takes the same path.
     */
    override fun onNewToken(token: String) = register(token)
}
