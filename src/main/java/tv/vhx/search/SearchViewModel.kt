/*
 * Feeds one query into two switchMap'd paged lists, one per result type, each rebuilt from scratch
 * whenever search sets a new query. Each list's source calls the search endpoint with its type and
 * records in firstPagesLoaded when its first page succeeds. That lets loadedBothFirstPages tell
 * when both tabs have their first results. search resets the record before changing the query.
 */
package tv.vhx.search

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.Transformations
import androidx.paging.DataSource
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.valrebex.player.ott.models.Item
import io.reactivex.Single
import tv.vhx.api.RestClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.video.Video
import tv.vhx.util.NetworkState
import tv.vhx.util.adapters.pagination.ApiPageDataSource

/**
 * Searches videos and collections at the server, each paged in its own list; a blank query gives
 * two empty lists.
 */
@Suppress("DEPRECATION")
class SearchViewModel : ViewModel() {
    private val query = MutableLiveData<String>()
    /**
     * Written from request callbacks as well as from search, so every access locks on the set
     * itself.
     */
    private val firstPagesLoaded = mutableSetOf<String>()

    private val _videoNetworkState = MutableLiveData<NetworkState>()
    val videoNetworkState: LiveData<NetworkState> = _videoNetworkState
    private val _collectionNetworkState = MutableLiveData<NetworkState>()
    val collectionNetworkState: LiveData<NetworkState> = _collectionNetworkState

    val videoResults: LiveData<PagedList<Video>> = Transformations.switchMap(query) { results(it, "video", _videoNetworkState, Video::class.java) }
    val collectionResults: LiveData<PagedList<Collection>> = Transformations.switchMap(query) { results(it, "collection", _collectionNetworkState, Collection::class.java) }

    fun loadedBothFirstPages(): Boolean = synchronized(firstPagesLoaded) { firstPagesLoaded.size == 2 }

    fun search(query: String) {
        synchronized(firstPagesLoaded) { firstPagesLoaded.clear() }
        // Set after the clear, so only first pages of the new query are counted.
        this.query.value = query
    }

    fun clearSearch() = search("")

    private fun <T : Item> results(query: String, type: String, networkState: MutableLiveData<NetworkState>, itemClass: Class<T>): LiveData<PagedList<T>> =
        LivePagedListBuilder(object : DataSource.Factory<Int, T>() {
            // A blank query answers at once with an empty page and never records a first page, so
            // loadedBothFirstPages stays false. For other queries, the server's items are filtered
            // to the list's class, dropping any of another type.
            override fun create() = ApiPageDataSource({ page ->
                if (query.isBlank()) Single.just(VimeoOTTApiClient.Page(0, emptyList()))
                else RestClient.getApiServicesV2().search(query, type, page).map { VimeoOTTApiClient.Page.from(it) }
                    .doOnSuccess { if (page == 1) synchronized(firstPagesLoaded) { firstPagesLoaded.add(type) } }
            }, networkState) { it.filterIsInstance(itemClass) }
        }, PAGE_SIZE).build()

    private companion object {
        const val PAGE_SIZE = 10
    }
}
