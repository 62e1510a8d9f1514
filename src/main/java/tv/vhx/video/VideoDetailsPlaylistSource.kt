package tv.vhx.video

import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.valrebex.player.ott.models.video.OttVideo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.vhx.api.RestClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.live.LiveEventVideo
import tv.vhx.ui.dialog.SortItemsDialogFactory
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

/**
 * The videos listed under a video, page by page from 1: the past videos of its live event in the
 * chosen order, else those after it in the collection it was opened from (or its own collection).
 * The server sets the page size, so the load size asked for is not used.
 */
class VideoDetailsPlaylistSource(
    private val itemContext: ItemContext<OttVideo>,
    private val ordering: SortItemsDialogFactory.Ordering
) : PagingSource<Int, OttVideo>() {

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, OttVideo> {
        // The first load has no key and starts at page 1.
        val page = params.key ?: 1
        val video = itemContext.item
        val api = RestClient.getApiServicesV2()
        return try {
            val json = withContext(Dispatchers.IO) {
                // blockingGet runs inside the IO context, so the call does not block the caller's
                // thread.
                if (video is LiveEventVideo) api.liveEventVideos(video.liveEvent.id, ordering.queryValue, page).blockingGet()
                else api.upNext(video.id, (itemContext.parent as? ContextParent.Collection)?.id, page).blockingGet()
            }
            val result = VimeoOTTApiClient.Page.from(json)
            // Counts as if every earlier page held PAGE_SIZE items: page 3 with 4 items gives 24.
            // A next page is offered only while the count is below the server's total.
            val loaded = (page - 1) * PAGE_SIZE + result.items.size
            // Items that are not OttVideo are dropped after counting, so the count still includes
            // them. A null previous key means pages only append.
            LoadResult.Page(result.items.filterIsInstance<OttVideo>(), null, if (loaded < result.total) page + 1 else null)
        } catch (e: Exception) {
            LoadResult.Error(e)
        }
    }

    /**
     * A refresh always starts again from page 1.
     */
    override fun getRefreshKey(state: PagingState<Int, OttVideo>): Int? = null

    private companion object {
        const val PAGE_SIZE = 10
    }
}
