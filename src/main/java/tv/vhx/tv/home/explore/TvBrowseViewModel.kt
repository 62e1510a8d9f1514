/*
 * Fetches the server's browse response on an IO thread, turns each JSON row into a BrowseRow of
 * cards, and swaps the whole list into one adapter on the main thread. The adapter is made once
 * and kept, so views bound to it see each refresh as a change of its items. A failed load keeps
 * the previous rows and only shows a toast. Every request goes into one composite, which is
 * cleared with the model.
 */
package tv.vhx.tv.home.explore

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.lifecycle.ViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.tv.presenter.cards
import tv.vhx.ui.item.ContextParent

/**
 * The explore tab's rows: the server's browse rows, each a titled row of cards.
 */
class TvBrowseViewModel : ViewModel() {
    /** A browse row, with the collection its items are seen in. */
    class BrowseRow(header: HeaderItem, items: ArrayObjectAdapter, val parent: ContextParent?) : ListRow(header, items)

    /**
     * Lives as long as the model; only refresh replaces its contents.
     */
    val adapter = ArrayObjectAdapter(ListRowPresenter())
    private val disposables = CompositeDisposable()

    fun refresh() {
        RestClient.getApiServicesV2().browse()
            .subscribeOn(Schedulers.io())
            .map { json ->
                json.getAsJsonArray("rows").mapIndexed { index, element ->
                    val row = element.asJsonObject
                    // Each row object is read as a page, and that page's items become the row's
                    // cards.
                    val items = cards(VimeoOTTApiClient.Page.from(row).items)
                    // A row with no collection_id gets no parent, so details opened from it carry
                    // none.
                    val parent = row.get("collection_id")?.asLong?.let { ContextParent.Collection(it) }
                    // The header id is the row's position, 0 for the first row; a missing title
                    // leaves the header name null.
                    BrowseRow(HeaderItem(index.toLong(), row.get("title")?.asString), items, parent)
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = { VHXApplication.showToast(R.string.general_errors_generic_check_connection_error) }, onSuccess = {
                adapter.setItems(it, null)
            })
            .addTo(disposables)
    }

    /**
     * Clearing drops any request still running, so no result reaches the adapter once the model is
     * gone.
     */
    override fun onCleared() = disposables.clear()
}
