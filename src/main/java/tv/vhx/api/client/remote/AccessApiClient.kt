package tv.vhx.api.client.remote

import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient

/**
 * Holds the signed-in access token in memory, read once from the preferences.
 */
object AccessApiClient {
    private var accessToken: String? = null

    fun accessToken(): String? =
        accessToken ?: VHXApplication.preferences.privateOAuthToken?.accessToken?.also { accessToken = it }

    /**
     * Revokes the stored token at the server; with no token there is nothing to revoke.
     */
    fun revokeToken(): Completable {
        val token = accessToken() ?: return Completable.complete()
        return RestClient.getApiServicesV2().revokeToken(mapOf("token" to token)).subscribeOn(Schedulers.io())
    }

    fun onSignOut() {
        accessToken = null
    }
}
