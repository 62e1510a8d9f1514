/*
 * Shows a four-column grid fed from a PagedDataSource, one page at a time. A page is asked for on
 * creation and again whenever the selection reaches the last row. nextPage holds the next page
 * number and turns 0 after an empty page, which ends paging. The disposables set doubles as an
 * in-flight flag: it is non-empty only while a request runs, so selections during a load start no
 * second one. The arguments carry the title and the analytics screen data sent on each resume.
 */
package tv.vhx.tv.details

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.VerticalGridPresenter
import com.valrebex.player.ott.models.Item
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.tv.data.PagedDataSource
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.ui.item.ItemContext

/**
 * A titled grid of the items of a data source; the next page loads when the last row is reached, and a
 * picked item opens its details.
 */
class TvItemsGridFragment : VerticalGridSupportFragment() {
    /**
     * Set only by newInstance; while null, loadNextPage does nothing.
     */
    private var dataSource: PagedDataSource? = null
    private val items = ArrayObjectAdapter(CardPresenter())
    private val disposables = CompositeDisposable()
    /**
     * Starts at 1 for the first page. It becomes 0 once a page comes back empty, after which no
     * more pages are asked for.
     */
    private var nextPage = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = arguments?.getString(TITLE)
        gridPresenter = VerticalGridPresenter().apply { numberOfColumns = COLUMNS }
        adapter = items
        onItemViewClickedListener = OnItemViewClickedListener { _, item, _, _ ->
            (item as? Item)?.let { (activity as? TvHomeActivity)?.navigateToFragment(TvItemDetailsFragment.newInstance(ItemContext(it))) }
        }
        // With 4 columns and 10 items, selecting index 6 or later (10 - 4) asks for the next page.
        setOnItemViewSelectedListener(OnItemViewSelectedListener { _, item, _, _ ->
            if (items.indexOf(item) >= items.size() - COLUMNS) loadNextPage()
        })
        loadNextPage()
    }

    private fun loadNextPage() {
        // Loads nothing without a source, after the last page, or while a request is running.
        val source = dataSource?.takeIf { nextPage > 0 && disposables.size() == 0 } ?: return
        // doFinally empties the set on success or error, which reopens loadNextPage. A failed page
        // leaves nextPage as it is, so the next selection on the last row asks for it again. New
        // items are appended after the existing ones.
        source.loadPage(nextPage)
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { disposables.clear() }
            .subscribeBy(onError = FetchErrorHandler, onSuccess = { page ->
                nextPage = if (page.isEmpty()) 0 else nextPage + 1
                items.addAll(items.size(), page)
            })
            .addTo(disposables)
    }

    override fun onResume() {
        super.onResume()
        val args = arguments ?: return
        // Falls back to METADATA_SEARCH when no screen name is stored. Each id comes back as a
        // Long only when it was set, and as null otherwise.
        AnalyticsClient.sendScreenEvent(
            Screen.valueOf(args.getString(SCREEN) ?: Screen.METADATA_SEARCH.name),
            collectionId = args.get(COLLECTION_ID) as? Long,
            videoId = args.get(VIDEO_ID) as? Long,
            productId = args.get(PRODUCT_ID) as? Long
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unlike clear, dispose also disposes anything added later.
        disposables.dispose()
    }

    companion object {
        private const val TITLE = "TvItemsGridFragment.title"
        private const val SCREEN = "TvItemsGridFragment.screen"
        private const val COLLECTION_ID = "TvItemsGridFragment.collectionId"
        private const val VIDEO_ID = "TvItemsGridFragment.videoId"
        private const val PRODUCT_ID = "TvItemsGridFragment.productId"
        private const val COLUMNS = 4

        fun newInstance(title: String, dataSource: PagedDataSource, screen: Screen, collectionId: Long?, videoId: Long?, productId: Long?) =
            TvItemsGridFragment().apply {
                this.dataSource = dataSource
                arguments = bundleOf(TITLE to title, SCREEN to screen.name, COLLECTION_ID to collectionId, VIDEO_ID to videoId, PRODUCT_ID to productId)
            }
    }
}
