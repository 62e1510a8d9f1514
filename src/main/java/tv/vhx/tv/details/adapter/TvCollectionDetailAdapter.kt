/*
 * Overrides the hooks of TvItemDetailsAdapter so a collection, product or live event loads its
 * items once and reuses them. The items Single is cached, so callToActions and loadRows, which
 * load zips together, share a single request. callToActions records the first video or live event
 * as the items pass through, and builds actions only when that item is a video.
 */
package tv.vhx.tv.details.adapter

import androidx.leanback.widget.ListRow
import androidx.leanback.widget.PresenterSelector
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import tv.vhx.api.RestClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.action.CallToAction
import tv.vhx.ui.item.action.CallToActionFactory

/**
 * The rows of a collection, product or live event: its details, whose calls to action are those of its first
 * video, then its items.
 */
class TvCollectionDetailAdapter(itemContext: ItemContext<Item>, presenterSelector: PresenterSelector) :
    TvItemDetailsAdapter(itemContext, presenterSelector) {

    /** The first video of the rows, or the live event itself; null before the rows are loaded. */
    var firstVideoOrLiveEvent: Item? = null
        private set

    /**
     * Items in the rows take the shown item as their parent, so their details and My List changes
     * refer to this collection, product or live event. A live event also keeps the outer parent.
     */
    override val rowsParent: ContextParent?
        get() = when (val item = itemContext.item) {
            is Collection -> ContextParent.Collection(item.id)
            is OTTProduct -> ContextParent.Product(item.id)
            is LiveEvent -> ContextParent.LiveEvent(item.id, itemContext.parent)
            else -> itemContext.parent
        }

    /**
     * Only the first page is fetched for a collection or product. A live event lists its latest
     * video, if any, as its only item.
     */
    private val items: Single<List<Item>> by lazy {
        val api = RestClient.getApiServicesV2()
        when (val item = itemContext.item) {
            is Collection -> api.collectionItems(item.id, 1).subscribeOn(Schedulers.io()).map { VimeoOTTApiClient.Page.from(it).items }
            is OTTProduct -> siteApiClient.product(item.id).items(1).firstOrError().map { it.items }
            is LiveEvent -> Single.just(listOfNotNull<Item>(item.latestVideo?.toTemporaryVideo(item)))
            else -> Single.just(emptyList())
        }.cache()
    }

    /**
     * Because it is set here, firstVideoOrLiveEvent stays null until the call-to-action load has
     * run.
     */
    override fun callToActions(): Single<List<CallToAction>> = items.flatMap { items ->
        firstVideoOrLiveEvent = items.firstOrNull { it is OttVideo || it is LiveEvent }
        (firstVideoOrLiveEvent as? OttVideo)?.let { CallToActionFactory.from(ItemContext(it, rowsParent), siteApiClient) } ?: Single.just(emptyList())
    }

    /**
     * An empty item list yields no row at all.
     */
    override fun loadRows(): Single<List<ListRow>> = items.map { listOfNotNull(itemsRow(itemContext.item.title, it)) }
}
