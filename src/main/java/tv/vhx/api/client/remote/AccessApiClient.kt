package tv.vhx.api.client.remote

import androidx.lifecycle.MutableLiveData
import io.reactivex.Completable
import io.reactivex.Single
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
     * Requests go with [token] from now on.
     */
    fun refreshAccessToken(token: String?) {
        accessToken = token
    }

    /**
     * Revokes the stored token at the server; with no token there is nothing to revoke.
     */
    fun revokeToken(): Completable {
        val token = accessToken() ?: return Completable.complete()
        return RestClient.getApiServicesV2().revokeToken(mapOf("token" to token)).subscribeOn(Schedulers.io())
    }

    fun onSignOut() {
        accessToken = null
        unlockedProductIds = emptySet()
    }

    /**
     * The products the signed-in user has bought or rented, as of the last update.
     */
    @Volatile
    var unlockedProductIds: Set<Long> = emptySet()
        private set(value) {
            field = value
            unlockedProductIdsLiveData.postValue(value)
        }

    val unlockedProductIdsLiveData = MutableLiveData<Set<Long>>(emptySet())

    fun updateUserPermissions(): Single<Set<Long>> {
        if (!VHXApplication.preferences.isLoggedIn) return Single.just(emptySet<Long>()).doOnSuccess { unlockedProductIds = it }
        return RestClient.getApiServicesV2().permissions().subscribeOn(Schedulers.io())
            .map { json -> json.getAsJsonArray("unlocked_product_ids").map { it.asLong }.toSet() }
            .doOnSuccess { unlockedProductIds = it }
    }
}
