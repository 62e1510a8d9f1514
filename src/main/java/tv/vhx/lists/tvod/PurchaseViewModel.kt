/*
 * Builds a live paged list of purchases. Its data source fetches pages from the purchases endpoint
 * while the user is signed in, or returns an empty page otherwise, and maps each page's items to
 * list entries.
 */
package tv.vhx.lists.tvod

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.paging.DataSource
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.lists.Listable
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.adapters.pagination.ApiPageDataSource

/**
 * The products the signed-in user bought or rented, paged from the server; a list of one
 * EmptyState when there are none, or nobody is signed in.
 */
@Suppress("DEPRECATION")
class PurchaseViewModel : ViewModel() {
    private var source: ApiPageDataSource<Listable>? = null

    /**
     * Each source the factory creates is kept in source, so refresh invalidates the current one
     * and the factory builds a fresh source. A page with no items becomes a single EmptyState row.
     */
    val purchases: LiveData<PagedList<Listable>> = LivePagedListBuilder(object : DataSource.Factory<Int, Listable>() {
        override fun create() = ApiPageDataSource({ page ->
            if (VHXApplication.preferences.isLoggedIn) RestClient.getApiServicesV2().purchases(page).map { VimeoOTTApiClient.Page.from(it) }
            else io.reactivex.Single.just(VimeoOTTApiClient.Page(0, emptyList()))
        }) { items -> items.map<com.valrebex.player.ott.models.Item, Listable> { Listable.Entry(ItemContext(it)) }.ifEmpty { listOf(Listable.EmptyState) } }
            .also { source = it }
    }, PAGE_SIZE).build()

    fun refresh() {
        source?.invalidate()
    }

    companion object {
        private const val PAGE_SIZE = 10
    }
}
