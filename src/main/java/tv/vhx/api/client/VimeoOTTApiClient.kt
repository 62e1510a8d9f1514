package tv.vhx.api.client

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.valrebex.player.ott.models.Item
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.video.Video

/**
 * The OTT API with its responses cached in the cache database.
 */
object VimeoOTTApiClient {
    private val gson = Gson()

    /**
     * One API resource: read from the cache when it holds it, else fetched and stored.
     */
    open class Endpoint<T : Any>(private val path: String, private val type: Class<T>, private val fetch: () -> Single<T>) {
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

        fun product(id: Long) = ProductEndpoint(id)
    }

    /**
     * A product, and its items page by page; the pages are always fetched, off the main thread.
     */
    class ProductEndpoint(private val id: Long) :
        Endpoint<OTTProduct>("products/$id", OTTProduct::class.java, { RestClient.getApiServicesV2().product(id) }) {
        fun items(page: Int): Observable<Page> =
            RestClient.getApiServicesV2().productItems(id, page).subscribeOn(Schedulers.io()).map { Page.from(it) }.toObservable()
    }

    /**
     * One page of a listing; each item's "type" says what it is.
     */
    class Page(val total: Int, val items: List<Item>) {
        companion object {
            private val types = mapOf("video" to Video::class.java, "collection" to Collection::class.java, "file" to ExtraFile::class.java, "product" to OTTProduct::class.java)

            fun from(json: JsonObject) = Page(
                json.get("total").asInt,
                json.getAsJsonArray("items").mapNotNull { item ->
                    types[item.asJsonObject.get("type")?.asString]?.let { gson.fromJson(item, it) }
                }
            )
        }
    }

    val offlineContentApi = tv.vhx.util.download.manager.offlineContentApi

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
