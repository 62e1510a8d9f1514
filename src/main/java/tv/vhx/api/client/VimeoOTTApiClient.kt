package tv.vhx.api.client

import com.google.gson.Gson
import io.reactivex.Observable
import io.reactivex.Single
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.video.Video

/**
 * The OTT API with its responses cached in the cache database.
 */
object VimeoOTTApiClient {
    private val gson = Gson()

    /**
     * One API resource: read from the cache when it holds it, else fetched and stored.
     */
    class Endpoint<T : Any>(private val path: String, private val type: Class<T>, private val fetch: () -> Single<T>) {
        fun get(): Observable<T> {
            val cached = VHXApplication.database.get(path)?.let { gson.fromJson(it, type) }
            return if (cached != null) Observable.just(cached)
            else fetch().doOnSuccess { VHXApplication.database.put(path, gson.toJson(it)) }.toObservable()
        }
    }

    class SiteApiClient {
        fun video(id: Long) = Endpoint("videos/$id", Video::class.java) { RestClient.getApiServicesV2().video(id) }

        fun collection(id: Long) =
            Endpoint("collections/$id", Collection::class.java) { RestClient.getApiServicesV2().collection(id) }
    }

    fun clearCache(pathPrefix: String) = VHXApplication.database.delete(pathPrefix)

    /**
     * Clears every cached response; the offline content too when asked.
     */
    fun clearLocalStorage(includeOfflineContent: Boolean) {
        clearCache("")
        if (includeOfflineContent) clearOfflineContent()
    }

    fun clearOfflineContent() = VHXApplication.offlineContentDatabase.clear()
}
