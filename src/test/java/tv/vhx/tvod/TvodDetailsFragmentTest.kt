/*
 * Checks the product page for product 2 against the stub API. A bare ProductDetailsAdapter that
 * has only started loading shows a single loading cell. The fragment, once shown in a host
 * activity, lists a header, two collection cells and one extra-file row, in that order, and binds
 * the product's title into the header and the first collection cell.
 */
package tv.vhx.tvod

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.R
import tv.vhx.startStubApi
import tv.vhx.ui.access.hostActivity
import tv.vhx.ui.access.show
import tv.vhx.ui.access.waitFor

@RunWith(RobolectricTestRunner::class)
class TvodDetailsFragmentTest {
    private val stub = startStubApi()
    private val activity = hostActivity()

    @After
    fun stop() = stub.stop()

    @Test
    fun theProductPageListsItsHeaderVideosCollectionsAndFiles() {
        val loading = ProductDetailsAdapter(2).apply { loadNextPage() }
        // No response has been delivered yet, because the looper was not idled, so only the
        // loading cell shows.
        assertEquals(listOf(R.layout.cell_loading), (0 until loading.itemCount).map { loading.getItemViewType(it) })

        activity.show(TvodDetailsFragment.newInstance(2))
        val list = activity.findViewById<RecyclerView>(R.id.tvod_details_list)
        val adapter = list.adapter as ProductDetailsAdapter

        // Four rows are shown, while items holds three titles.
        waitFor { adapter.itemCount == 4 }
        assertEquals(
            listOf(R.layout.item_detail_view, R.layout.phone_collection_item_layout, R.layout.phone_collection_item_layout, R.layout.row_extra_file),
            (0 until adapter.itemCount).map { adapter.getItemViewType(it) }
        )
        // Waiting for the header text to bind also gives the list time to lay out the view holder
        // at position 1.
        waitFor { list.findViewById<TextView>(R.id.item_header_title).text == "Night Harbour" }
        assertEquals(listOf("Night Harbour", "The Long Road", "Night Harbour Press Kit"), adapter.items.map { it.title })
        // The first collection cell carries the product's own title.
        assertEquals("Night Harbour", list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.list_item_title).text)
    }
}
