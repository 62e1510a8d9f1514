/*
 * Is itself the rows adapter of a details screen. The overview row is added at construction, so it
 * is always row 0, and load appends the other rows behind it. load zips the action rebuild with
 * loadRows; subclasses override loadRows, callToActions and rowsParent to change what a kind of
 * item shows. The action buttons are rebuilt whole each time, after load and after a My List
 * toggle, by replacing the overview row's actions adapter on the main thread.
 */
package tv.vhx.tv.details.adapter

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.lifecycle.MutableLiveData
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.MetadataHolder
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.controllers.UserController
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.tv.details.ItemDetailsOverviewRow
import tv.vhx.tv.details.ItemDetailsOverviewRow.ItemAction
import tv.vhx.tv.presenter.cards
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.action.CallToAction
import tv.vhx.ui.item.action.CallToActionFactory

/**
 * The rows of a video's details screen: its details with their actions, then its up next videos.
 * [isLoading] turns false once both are loaded, or failed.
 */
open class TvItemDetailsAdapter(val itemContext: ItemContext<Item>, presenterSelector: PresenterSelector) : ArrayObjectAdapter(presenterSelector) {
    protected val siteApiClient = BrandInteractor.siteApiClient
    /**
     * Starts true and is set false in load's doFinally, on success, error or cancel.
     */
    val isLoading = MutableLiveData(true)
    private val overviewRow = ItemDetailsOverviewRow(itemContext.item).also { add(it) }

    /** The parent of the items in the rows. */
    protected open val rowsParent: ContextParent? get() = itemContext.parent

    /**
     * The rows are added only after both the actions and the rows succeed. Any error is swallowed,
     * so the screen keeps just the overview row and still stops loading.
     */
    fun load(): Completable = Single.zip(updateActionButtons(), loadRows()) { _, rows -> rows }
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSuccess { rows -> rows.forEach(::add) }
        .ignoreElement()
        .onErrorComplete()
        .doFinally { isLoading.value = false }

    /**
     * Rebuilds the action buttons: the calls to action, then start over, trailer, My List and metadata as they apply.
     */
    fun updateActionButtons(): Single<List<ItemAction>> = Single.zip(
        callToActions().onErrorReturn { emptyList() },
        UserController.getMyListManager()?.isOnMyList(itemContext.item)?.map { listOf(it) }?.onErrorReturn { emptyList() } ?: Single.just(emptyList())
    ) { callToActions, myList ->
        val item = itemContext.item
        // Call-to-action buttons come first, in their order, then the fixed ones. Start over needs
        // a resume-watching call to action. Trailer needs a collection's or product's trailer id.
        // My List needs an answer from the list manager; there is none when the manager is missing
        // or fails. Metadata needs a MetadataHolder with metadata. E.g. a video being resumed, on
        // My List and with metadata, gets its calls to action, then start over, My List and
        // metadata.
        callToActions.mapIndexed { index, it -> ItemAction.TvCallToAction(it, index) } +
            listOfNotNull(
                ItemAction.StartOver().takeIf { callToActions.any { it is CallToAction.ResumeWatching } },
                ItemAction.Trailer().takeIf { (item as? Collection)?.trailerId != null || (item as? OTTProduct)?.trailerVideoId != null },
                myList.firstOrNull()?.let { ItemAction.MyList(it) },
                ItemAction.Metadata().takeIf { (item as? MetadataHolder)?.metadata != null }
            )
    }.observeOn(AndroidSchedulers.mainThread()).doOnSuccess { actions ->
        overviewRow.actionsAdapter = ArrayObjectAdapter().apply { addAll(0, actions) }
    }

    /**
     * Only a video has calls to action here, built with the screen's own parent.
     */
    protected open fun callToActions(): Single<List<CallToAction>> =
        (itemContext.item as? OttVideo)?.let { CallToActionFactory.from(ItemContext(it, itemContext.parent), siteApiClient) } ?: Single.just(emptyList())

    protected open fun loadRows(): Single<List<ListRow>> {
        val video = itemContext.item as? OttVideo ?: return Single.just(emptyList())
        // Up next follows the collection the screen was opened from, and falls back to the video's
        // canonical collection.
        val collectionId = (itemContext.parent as? ContextParent.Collection)?.id ?: video.canonicalCollectionId
        // Only the first page is fetched. Any failure gives no up next row instead of failing
        // load.
        return RestClient.getApiServicesV2().upNext(video.id, collectionId, 1).subscribeOn(Schedulers.io())
            .map { VimeoOTTApiClient.Page.from(it).items }
            .map { items -> listOfNotNull(itemsRow(VHXApplication.getString(R.string.item_details_tabs_up_next_text), items)) }
            .onErrorReturn { emptyList() }
    }

    /**
     * Returns null for no items, so the callers' listOfNotNull drops the row.
     */
    protected fun itemsRow(title: String?, items: List<Item>): ListRow? = items.takeIf { it.isNotEmpty() }?.let {
        ListRow(HeaderItem(title), cards(it))
    }

    /** Adds the item to My List, or removes it, at the server, then shows the new state. */
    fun toggleMyList(): Completable {
        // Without a list manager the toggle does nothing.
        val myList = UserController.getMyListManager() ?: return Completable.complete()
        val item = itemContext.item
        // The change is sent with rowsParent's id, so a subclass's parent applies.
        val parentId = rowsParent?.id
        // The current state is read first and decides between add and remove. The buttons are
        // rebuilt only after that succeeds, and defer builds that rebuild only at that point.
        return myList.isOnMyList(item).flatMapCompletable { isOnMyList ->
            if (isOnMyList) myList.removeFromWatchlist(item, parentId, Screen.VIDEO_DETAIL) else myList.addToWatchlist(item, parentId, Screen.VIDEO_DETAIL)
        }.andThen(Completable.defer { updateActionButtons().ignoreElement() })
    }

    /** Selections need nothing here: every row is loaded whole. */
    open fun onItemSelected(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) = Unit
}
