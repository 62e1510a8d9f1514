package tv.vhx.tv.data

import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import tv.vhx.api.RestClient
import tv.vhx.api.client.VimeoOTTApiClient

/**
 * The items a grid shows, fetched page by page from its first page.
 */
interface PagedDataSource {
    /**
     * Pages count from 1. An empty list means there are no more pages.
     */
    fun loadPage(page: Int): Single<List<Item>>
}

/**
 * The videos that share a genre, a tag or a person; the server answers them on one page.
 */
class MetadataSearchVideoDataSource(private val metadata: SearchableMetadata) : PagedDataSource {
    override fun loadPage(page: Int): Single<List<Item>> =
        if (page > 1) Single.just(emptyList())
        else RestClient.getApiServicesV2().metadataSearch(metadata.queryKey, metadata.queryValue)
            .subscribeOn(Schedulers.io())
            .map { VimeoOTTApiClient.Page.from(it).items }
}
