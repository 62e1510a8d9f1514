/*
 * Gates user work on the sign-in state held in preferences and keeps a cache of the signed-in
 * user's My List. MyListManager stores entries as "type:id" keys. refresh reads them from the
 * server, and isOnMyList reads the cache or refreshes when none is held. add and remove change the
 * cache only after the server call completes. onSignOut drops the cache so the next check reloads.
 */
package tv.vhx.controllers

import com.valrebex.player.ott.models.Item
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.remote.UserApiClient
import tv.vhx.api.models.collection.Collection

object UserController {
    /**
     * Runs the action only while a user is signed in.
     */
    fun withUserApiClient(action: (UserApiClient) -> Unit) {
        // A new UserApiClient is built on each call from the stored user id; with no id the action
        // never runs.
        VHXApplication.preferences.userId?.let { action(UserApiClient(it)) }
    }

    fun withMyListManager(action: (MyListManager) -> Unit) {
        // The sign-in state is checked on every call, not once.
        getMyListManager()?.let(action)
    }

    /**
     * My List belongs to the signed-in user; null while nobody is signed in.
     */
    fun getMyListManager(): MyListManager? = MyListManager.takeIf { VHXApplication.preferences.isLoggedIn }
}

/**
 * The signed-in user's My List at the server, with the ids last read kept in memory.
 */
object MyListManager {
    /**
     * refresh and the add and remove completions write this on io threads while other threads read
     * it.
     */
    @Volatile
    private var keys: Set<String>? = null

    /**
     * For example, a Collection with id 42 gives "collection:42"; every other item is typed
     * "video".
     */
    private fun key(item: Item) = "${type(item)}:${item.id}"

    private fun type(item: Item) = if (item is Collection) "collection" else "video"

    fun refresh(): Single<Set<String>> = RestClient.getApiServicesV2().myList().subscribeOn(Schedulers.io())
        .map { json -> json.getAsJsonArray("items").map { "${it.asJsonObject.get("type").asString}:${it.asJsonObject.get("id").asLong}" }.toSet() }
        .doOnSuccess { keys = it }

    /**
     * A cached set answers without a request; with none, the server list is loaded and cached
     * first.
     */
    fun isOnMyList(item: Item): Single<Boolean> = (keys?.let { Single.just(it) } ?: refresh()).map { key(item) in it }

    /**
     * The cache changes only when the request completes, so a failed add leaves it as it was.
     */
    @Suppress("UNUSED_PARAMETER")
    fun addToWatchlist(item: Item, parentId: Long?, screen: Screen): Completable =
        RestClient.getApiServicesV2().addToMyList(item.id, type(item)).subscribeOn(Schedulers.io())
            .doOnComplete { keys = keys.orEmpty() + key(item) }.observeOn(AndroidSchedulers.mainThread())

    @Suppress("UNUSED_PARAMETER")
    fun removeFromWatchlist(item: Item, parentId: Long?, screen: Screen): Completable =
        RestClient.getApiServicesV2().removeFromMyList(item.id, type(item)).subscribeOn(Schedulers.io())
            .doOnComplete { keys = keys.orEmpty() - key(item) }.observeOn(AndroidSchedulers.mainThread())

    fun onSignOut() {
        // Null, not empty, so the next isOnMyList goes back to the server.
        keys = null
    }
}
