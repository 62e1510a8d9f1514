/*
 * Checks PlaylistViewBinding. inflate puts the layout's three views directly into the given parent
 * and binds them, while bind on a parent that lacks a view fails with a NullPointerException
 * naming the first view it finds missing.
 */
package tv.vhx.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.R

@RunWith(RobolectricTestRunner::class)
class PlaylistViewBindingTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun inflateBindsTheThreeViewsOfTheLayoutUnderTheParent() {
        val parent = FrameLayout(context)
        val binding = PlaylistViewBinding.inflate(LayoutInflater.from(context), parent)

        // The root is the parent itself, so the layout has no root view of its own and its three
        // views become the parent's children.
        assertSame(parent, binding.root)
        assertEquals(3, parent.childCount)
        assertSame(parent.findViewById(R.id.playlist_title_text), binding.playlistTitleText)
        assertSame(parent.findViewById(R.id.playlist_items_action), binding.playlistItemsAction)
        assertSame(parent.findViewById(R.id.playlist_recycler_view), binding.playlistRecyclerView)
    }

    @Test
    fun bindNamesTheFirstMissingView() {
        val parent = FrameLayout(context)
        // The title and the list are both absent, yet the error names the list, so bind looks for
        // the list before the title.
        parent.addView(ImageView(context).apply { id = R.id.playlist_items_action })

        val error = runCatching { PlaylistViewBinding.bind(parent) }.exceptionOrNull()

        assertTrue(error is NullPointerException)
        // The message ends with the missing view's resource name.
        assertTrue(error!!.message!!.endsWith("id/playlist_recycler_view"))
    }
}
