package tv.vhx.api.client

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.valrebex.player.core.TextTrack
import com.valrebex.player.ott.models.Item
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.video.Video

/**
 * The OTT API with its responses cached in the cache database.
 */
object VimeoOTTApiClient {
    private val gson = Gson()

    /**
     * Where a resource is read from: the cache alone (LOCAL), the server alone, storing the answer
     * (REMOTE), or the cache when it holds the resource and the server otherwise (COMBINED).
     */
    enum class FetchPriorityStrategy { COMBINED, REMOTE, LOCAL }

    /**
     * One API resource, read as the strategy says; a LOCAL read of a resource not cached is empty.
     */
    open class Endpoint<T : Any>(private val path: String, private val type: Class<T>, private val fetch: () -> Single<T>) {
        /**
         * Under COMBINED a cached copy is returned as is, so it is not refreshed until the cache
         * is cleared or REMOTE is asked.
         */
        fun get(strategy: FetchPriorityStrategy = FetchPriorityStrategy.COMBINED): Observable<T> {
            // REMOTE skips reading the cache but still writes the server's answer to it.
            val cached = VHXApplication.database.get(path)
                ?.takeIf { strategy != FetchPriorityStrategy.REMOTE }
                ?.let { gson.fromJson(it, type) }
            return when {
                cached != null -> Observable.just(cached)
                // A failed fetch stores nothing and errors the Observable.
                strategy == FetchPriorityStrategy.LOCAL -> Observable.empty()
                else -> fetch().doOnSuccess { VHXApplication.database.put(path, gson.toJson(it)) }.toObservable()
            }
        }
    }

    class SiteApiClient {
        fun video(id: Long) = VideoEndpoint(id)

        fun collection(id: Long) =
            Endpoint("collections/$id", Collection::class.java) { RestClient.getApiServicesV2().collection(id) }

        fun product(id: Long) = ProductEndpoint(id)

        /**
         * Products are read one after another, in the order of ids; one failing product fails the
         * whole page.
         */
        fun products(ids: List<Long>): Single<ProductPage> =
            Observable.fromIterable(ids).concatMapSingle { product(it).get().firstOrError() }.toList().map(::ProductPage)

        fun liveEvent(id: Long) = Endpoint("live_events/$id", LiveEvent::class.java) { RestClient.getApiServicesV2().liveEvent(id) }
    }

    /**
     * A video, where the viewer stands in it, and its subtitles; the subtitles fetched are kept for
     * offline playback.
     */
    class VideoEndpoint(private val id: Long) :
        Endpoint<Video>("videos/$id", Video::class.java, { RestClient.getApiServicesV2().video(id) }) {
        // A play state is never cached; it is always read from the server.
        fun playState(): Single<PlayState> = RestClient.getApiServicesV2().playState(id).map { gson.fromJson(it, PlayState::class.java) }

        fun updatePlayState(timecode: Long, duration: Long): Completable =
            RestClient.getApiServicesV2().updatePlayState(id, mapOf("timecode" to timecode, "duration" to duration)).subscribeOn(Schedulers.io())

        // Kept in the response cache, which clearLocalStorage empties whatever its argument.
        fun apiTextTracks(): Single<List<TextTrack>> = RestClient.getApiServicesV2().textTracks(id)
            .doOnSuccess { VHXApplication.database.put("videos/$id/text_tracks", gson.toJson(it)) }
    }

    /**
     * Where the viewer stands in a video, and whether it was watched to the end; the server counts
     * seconds, [timecode] is in milliseconds like the player's positions.
     */
    data class PlayState(@SerializedName("timecode") private val seconds: Long, @SerializedName("completed") val completed: Boolean) {
        /**
         * A server value of 90 gives 90000.
         */
        val timecode: Long get() = TimeUnit.SECONDS.toMillis(seconds)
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
            private val types = mapOf<String, Class<out Item>>("video" to Video::class.java, "collection" to Collection::class.java, "file" to ExtraFile::class.java, "product" to OTTProduct::class.java)

            /**
             * Items of a missing or unknown type are dropped, so items may hold fewer than total.
             */
            fun from(json: JsonObject) = Page(
                json.get("total").asInt,
                json.getAsJsonArray("items").mapNotNull { item ->
                    types[item.asJsonObject.get("type")?.asString]?.let { gson.fromJson(item, it) }
                }
            )
        }
    }

    class ProductPage(val items: List<OTTProduct>)

    val offlineContentApi = tv.vhx.util.download.manager.offlineContentApi

    fun clearCache(pathPrefix: String) = VHXApplication.database.delete(pathPrefix)

    /**
     * Clears every cached response; the offline content too when asked.
     */
    fun clearLocalStorage(includeOfflineContent: Boolean) {
        // An empty prefix matches every path.
        clearCache("")
        if (includeOfflineContent) clearOfflineContent()
    }

    fun clearOfflineContent() = VHXApplication.offlineContentDatabase.clear()
}
