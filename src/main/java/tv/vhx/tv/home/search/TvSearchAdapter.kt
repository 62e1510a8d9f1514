package tv.vhx.tv.home.search

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowPresenter
import androidx.lifecycle.MutableLiveData
import com.valrebex.player.ott.models.Item
import tv.vhx.R
import tv.vhx.tv.presenter.cardRows

/**
 * The search result rows, videos then collections, with the state of the last search.
 */
class TvSearchAdapter : ArrayObjectAdapter(ListRowPresenter()) {
    /**
     * NO_RESULTS means both lists came back empty; ERROR means either request failed.
     */
    enum class SearchState { IDLE, SEARCHING, ERROR, RESULTS, NO_RESULTS }

    /**
     * Starts at IDLE, before any query is run.
     */
    val searchState = MutableLiveData(SearchState.IDLE)
    var lastQuery: String? = null

    fun showResults(videos: List<Item>, collections: List<Item>) {
        val rows = cardRows(R.string.tv_search_videos_row to videos, R.string.tv_search_collections_row to collections)
        setItems(rows, null)
        // cardRows drops empty lists, so zero rows means neither videos nor collections matched.
        searchState.value = if (rows.isEmpty()) SearchState.NO_RESULTS else SearchState.RESULTS
    }

    /**
     * The results come in one page, so a selection needs nothing loaded.
     */
    fun onItemSelected(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: ListRow?) = Unit
}
