package tv.vhx

import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.client.remote.UserApiClient

fun accessTokenProvider(): String? = AccessApiClient.accessToken()

fun revokeTokenErrorHandler(e: Throwable) {
    AnalyticsClient.logException(e)
}

/**
 * Drops the signed-in user's cached data at sign-out.
 */
fun userApiClientAction(client: UserApiClient) {
    client.clearCache()
}

fun wasInstalledFromAmazonInitializer(): Boolean =
    VHXApplication.StoreType.inferStoreType() == VHXApplication.StoreType.AMAZON
