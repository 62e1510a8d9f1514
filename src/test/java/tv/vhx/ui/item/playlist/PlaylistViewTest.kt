/*
 * Drives a PlaylistView whose adapter is fed by a Pager over VideoDetailsPlaylistSource, and
 * checks the titles, the header, the action button and item presses. show creates the adapter and
 * passes it to the state lambda, so each test decides the rest of PlaylistView.State. It then sets
 * that state and starts collecting pages on the activity's lifecycle scope. Pages arrive
 * asynchronously from the server, so titles polls the main looper until the adapter has items. It
 * then measures and lays out the RecyclerView by hand, since only laid-out children can be read
 * back.
 */
package tv.vhx.ui.item.playlist

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.video.OttVideo
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.vhx.R
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.live.LiveEventVideo
import tv.vhx.collection.VHXListItemHolder.ListItemAction
import tv.vhx.startStubApi
import tv.vhx.ui.dialog.SortItemsDialogFactory
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.video.VideoDetailsPlaylistSource

/**
 * The up-next list: PlaylistView over PlaylistAdapter, paged from the stand-in server by the
 * video details' playlist source.
 */
@RunWith(RobolectricTestRunner::class)
class PlaylistViewTest {
    private val stub = startStubApi()
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val api = VimeoOTTApiClient.SiteApiClient()

    @After
    fun stop() = stub.stop()

    private fun show(itemContext: ItemContext<OttVideo>, ordering: SortItemsDialogFactory.Ordering, state: (PlaylistAdapter) -> PlaylistView.State): PlaylistView {
        val adapter = PlaylistAdapter()
        val view = PlaylistView(activity).also { activity.setContentView(it) }
        view.state = state(adapter)
        activity.lifecycleScope.launch {
            // collectLatest drops a page stream as soon as a newer PagingData arrives. The
            // collecting job lives as long as the activity's lifecycle scope.
            Pager(PagingConfig(0, 10, false)) { VideoDetailsPlaylistSource(itemContext, ordering) }.flow.collectLatest { adapter.submitData(it) }
        }
        return view
    }

    private fun titles(view: PlaylistView): List<String> {
        val list = view.findViewById<RecyclerView>(R.id.playlist_recycler_view)
        // Waits at most ten seconds. If nothing arrives, the loop ends and the empty title list
        // fails the caller's assertion.
        val end = System.currentTimeMillis() + 10_000
        while (list.adapter!!.itemCount == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // An exact 1080 px width with an unspecified height lets every row be laid out, so
        // childCount covers the whole list and not just one screen of it.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        list.layout(0, 0, 1080, list.measuredHeight)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.list_item_title).text.toString() }
    }

    @Test
    fun listsTheVideosAfterTheCurrentOneAndTellsWhichIsPicked() {
        val picked = mutableListOf<ListItemAction>()
        val video = api.video(100).get().blockingFirst()
        // Video 100 inside collection 10 with the default ordering; the list shows the videos
        // after it, not the video itself.
        val view = show(ItemContext(video, ContextParent.Collection(10)), SortItemsDialogFactory.Ordering.Default) {
            PlaylistView.State(onItemAction = { action -> picked += action }, adapter = it, headerTitle = "Up next")
        }

        assertEquals(listOf("The Long Road: Episode 1", "Night Harbour (Trailer)"), titles(view))
        assertEquals("Up next", view.findViewById<TextView>(R.id.playlist_title_text).text)
        // No ActionButtonState was passed, so the header's action button stays hidden.
        assertFalse(view.findViewById<View>(R.id.playlist_items_action).isShown)

        view.findViewById<RecyclerView>(R.id.playlist_recycler_view).getChildAt(0).performClick()
        // Clicking the first row reports one Selected action whose item is that row's video, id
        // 101.
        assertEquals(101L, ((picked.single() as ListItemAction.Selected).itemContext.item).id)
    }

    @Test
    fun listsThePastVideosOfALiveEventInTheChosenOrderWithItsSortButton() {
        var sortPressed = false
        val liveEvent = api.liveEvent(300).get().blockingFirst()
        val video = LiveEventVideo(api.video(105).get().blockingFirst(), liveEvent)
        // Checks the setup before the list is read: the wrapped video is the live event's latest
        // one.
        assertTrue(video.isLatestVideo)
        val view = show(ItemContext(video), SortItemsDialogFactory.Ordering.Alphabetical) {
            // Positional arguments: an item handler that does nothing, the adapter, the header
            // text, and an action button with the sort drawable attribute whose press sets
            // sortPressed.
            PlaylistView.State({}, it, "Past events", PlaylistView.State.ActionButtonState(R.attr.sortDrawable) { sortPressed = true })
        }

        assertEquals(listOf("Harbour Live: Rehearsal"), titles(view))
        view.findViewById<View>(R.id.playlist_items_action).performClick()
        assertTrue(sortPressed)
    }
}
