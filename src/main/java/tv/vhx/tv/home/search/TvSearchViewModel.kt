/*
 * Runs the search held in the adapter's lastQuery: setupSearchDataSources only stores the query,
 * and refresh sends it. refresh cancels any search still running, sets the state to SEARCHING and
 * asks for videos and collections at once. Both lists reach the adapter on the main thread, and a
 * failure of either request sets ERROR.
 */
package tv.vhx.tv.home.search

import androidx.lifecycle.ViewModel
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import tv.vhx.api.RestClient
import tv.vhx.api.client.VimeoOTTApiClient

/**
 * Searches the server's videos and collections for the last query; a blank query is not searched.
 */
class TvSearchViewModel : ViewModel() {
    val adapter = TvSearchAdapter()
    private val disposables = CompositeDisposable()

    /**
     * Stores the query without searching; the search runs on the next refresh.
     */
    fun setupSearchDataSources(query: String) {
        adapter.lastQuery = query
    }

    fun refresh() {
        // A null, empty or whitespace query returns here and leaves the state and the rows
        // untouched.
        val query = adapter.lastQuery?.takeUnless { it.isBlank() } ?: return
        // Dropping the earlier search first keeps an older, slower answer from replacing the new
        // one.
        disposables.clear()
        adapter.searchState.value = TvSearchAdapter.SearchState.SEARCHING
        val api = RestClient.getApiServicesV2()
        // Only the first page of each type is asked for.
        Single.zip(api.search(query, "video", 1), api.search(query, "collection", 1)) { videos, collections ->
            VimeoOTTApiClient.Page.from(videos).items to VimeoOTTApiClient.Page.from(collections).items
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { adapter.searchState.value = TvSearchAdapter.SearchState.ERROR },
                onSuccess = { (videos, collections) -> adapter.showResults(videos, collections) }
            )
            .addTo(disposables)
    }

    override fun onCleared() = disposables.clear()
}
