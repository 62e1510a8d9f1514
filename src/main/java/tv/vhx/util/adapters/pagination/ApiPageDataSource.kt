package tv.vhx.util.adapters.pagination

import androidx.lifecycle.MutableLiveData
import androidx.paging.PageKeyedDataSource
import com.valrebex.player.ott.models.Item
import io.reactivex.Single
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.util.NetworkState

/**
 * A listing at the server, page by page from page 1, each page fetched on the paging thread. The
 * state of each load goes to networkState; a failed first page gives an empty list.
 */
@Suppress("DEPRECATION")
class ApiPageDataSource<T : Any>(
    private val fetch: (page: Int) -> Single<VimeoOTTApiClient.Page>,
    private val networkState: MutableLiveData<NetworkState>? = null,
    private val transform: (List<Item>) -> List<T>
) : PageKeyedDataSource<Int, T>() {
    /**
     * The running count of items received, compared with the server's total to find the last page.
     */
    private var loaded = 0

    override fun loadInitial(params: LoadInitialParams<Int>, callback: LoadInitialCallback<Int, T>) =
        load(1) { items, next -> callback.onResult(items, null, next) }

    override fun loadAfter(params: LoadParams<Int>, callback: LoadCallback<Int, T>) =
        load(params.key) { items, next -> callback.onResult(items, next) }

    /**
     * Pages only append. Nothing comes before page 1.
     */
    override fun loadBefore(params: LoadParams<Int>, callback: LoadCallback<Int, T>) = Unit

    private fun load(page: Int, onResult: (List<T>, Int?) -> Unit) {
        networkState?.postValue(NetworkState.LOADING)
        val result = try {
            // Blocks the paging thread until the page arrives or fails.
            fetch(page).blockingGet()
        } catch (e: RuntimeException) {
            networkState?.postValue(NetworkState.error(e))
            // A failed later page posts the error and delivers no result for that page.
            if (page == 1) onResult(transform(emptyList()), null)
            return
        }
        loaded += result.items.size
        // An empty page, or reaching the total, ends paging. Example: with a total of 45 in pages
        // of 20, page 3 brings the count to 45 and no next key is given.
        onResult(transform(result.items), if (result.items.isNotEmpty() && loaded < result.total) page + 1 else null)
        // LOADED is posted only after the page has been delivered.
        networkState?.postValue(NetworkState.LOADED)
    }
}
