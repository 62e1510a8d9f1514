package tv.vhx.api.client.remote

import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonObject
import tv.vhx.ui.access.SubscriptionStatus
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

    /**
     * A null in memory falls through to the preferences, so after a cleared token this returns
     * whatever they still hold.
     */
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
        // Setting this posts an empty set to the LiveData as well.
        unlockedProductIds = emptySet()
    }

    /**
     * The products the signed-in user has bought or rented, as of the last update.
     */
    @Volatile
    var unlockedProductIds: Set<Long> = emptySet()
        private set(value) {
            field = value
            // postValue lets any thread set the ids; observers get the latest value later, on the
            // main thread.
            unlockedProductIdsLiveData.postValue(value)
        }

    val unlockedProductIdsLiveData = MutableLiveData<Set<Long>>(emptySet())

    /** The signed-in user's subscription, as of the last update. */
    val subscriptionStatusLiveData = MutableLiveData<SubscriptionStatus>()

    /**
     * Reads the user's unlocked products and subscription; NONE when nobody is signed in.
     */
    fun updateUserPermissions(): Single<SubscriptionStatus> {
        // Signed out clears the unlocked products but posts no subscription status.
        if (!VHXApplication.preferences.isLoggedIn) return Single.just(SubscriptionStatus.NONE).doOnSuccess { unlockedProductIds = emptySet() }
        // A missing "unlocked_product_ids" array fails the Single before the status is read; a
        // missing or JSON null status is passed on as null.
        return RestClient.getApiServicesV2().permissions().subscribeOn(Schedulers.io())
            .doOnSuccess { json -> unlockedProductIds = json.getAsJsonArray("unlocked_product_ids").map { it.asLong }.toSet() }
            .map { json -> SubscriptionStatus.from(json.get("subscription_status")?.takeUnless { it.isJsonNull }?.asString) }
            .doOnSuccess { subscriptionStatusLiveData.postValue(it) }
    }

    /**
     * The site's settings, kept for the next start.
     */
    fun updateSiteConfig(): Single<JsonObject> = RestClient.getApiServicesV2().siteConfig().subscribeOn(Schedulers.io())
        .doOnSuccess { VHXApplication.database.put("site_config", it.toString()) }

    /**
     * Signs out every other device of this account.
     */
    fun revokeOtherDevicesToken(): Single<JsonObject> = RestClient.getApiServicesV2().revokeOtherDevices().subscribeOn(Schedulers.io())
}
